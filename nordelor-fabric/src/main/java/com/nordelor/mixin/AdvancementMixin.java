/*
 * A Mixin into class_2985 that runs after each return of the targeted grantCriterion method and
 * decides whether to announce an advancement. If so, it hands the title and description to
 * DeathAdvancementListener.onAdvancement. The @Shadow members give access to the target's player
 * field and to its per-entry progress lookup. The checks run in a fixed order, and the first one
 * that fails ends the handler without sending anything.
 */
package com.nordelor.mixin;

import com.nordelor.NordeLorFabric;
import com.nordelor.discord.channel.MainChannelRelay;
import com.nordelor.listener.DeathAdvancementListener;

import java.util.Optional;

import net.minecraft.class_167;
import net.minecraft.class_185;
import net.minecraft.class_2985;
import net.minecraft.class_3222;
import net.minecraft.class_8779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks the player advancement tracker's {@code grantCriterion} so we can relay
 * advancement unlocks to Discord.
 */
@Mixin(class_2985.class)
public abstract class AdvancementMixin {

    /**
     * Mixin binds this to the target class's field of the same name; it supplies the player that
     * is passed on to the relay.
     */
    @Shadow private class_3222 field_13391;

    @Shadow public abstract class_167 method_12882(class_8779 advancement);

    @Inject(method = "grantCriterion(Lnet/minecraft/advancement/AdvancementEntry;Ljava/lang/String;)Z",
            at = @At("RETURN"))
    private void onCriterionGranted(class_8779 entry, String criterionName,
                                    CallbackInfoReturnable<Boolean> cir) {
        // Only react when the criterion was actually granted.
        if (!cir.getReturnValue()) return;

        // A granted criterion reaches Discord only when method_740() on the entry's progress
        // returns true.
        class_167 progress = method_12882(entry);
        if (!progress.method_740()) return;

        // Entries whose comp_1913() optional is empty are skipped, and so are ids whose
        // method_12832() starts with "recipes/".
        Optional<class_185> displayOpt = entry.comp_1920().comp_1913();
        if (displayOpt.isEmpty()) return;

        String id = entry.comp_1919().method_12832();
        if (id.startsWith("recipes/")) return;

        class_185 display = displayOpt.get();
        String title       = display.method_811().getString();
        String description = display.method_817().getString();

        // If the main relay is null, the advancement is dropped without error.
        MainChannelRelay relay = NordeLorFabric.getInstance().getMainRelay();
        if (relay != null) {
            DeathAdvancementListener.onAdvancement(field_13391, title, description, relay);
        }
    }
}
