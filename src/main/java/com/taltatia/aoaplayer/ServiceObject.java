/*
 * A service bound to one handle, which getHandle then returns.
 */
package com.taltatia.aoaplayer;

public interface ServiceObject {
   void bind( ServiceHandle handle );

   ServiceHandle getHandle();
}
