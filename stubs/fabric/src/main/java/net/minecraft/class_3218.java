// Stand-in for Minecraft's ServerWorld (class_3218): a world with its entities.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3218 extends class_1937 {
    public final List<class_1297> entities = new CopyOnWriteArrayList<>();

    public class_3218(class_2960 id) { super(id); }

    /** iterateEntities */
    public Iterable<class_1297> method_27909() { return List.copyOf(entities); }
}
