/*
 * Declares four log levels that take message suppliers, so implementations can skip building text
 * they will not output.
 */
package com.nordelor.shaded.sqlite.util;

import java.util.function.Supplier;

public interface Logger {
   void trace(Supplier<String> message);

   void info(Supplier<String> message);

   void warn(Supplier<String> message);

   void error(Supplier<String> message, Throwable throwable);
}
