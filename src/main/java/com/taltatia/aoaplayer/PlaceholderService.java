/*
 * A service with no handle that ignores binding; ServiceFilter evaluates one to collect equality
 * clauses.
 */
package com.taltatia.aoaplayer;

final class PlaceholderService implements ServiceObject {
   final ServiceFilter filter;

   PlaceholderService( ServiceFilter filter ) {
      this.filter = filter;
   }

   @Override
   public final void bind( ServiceHandle handle ) {
   }

   @Override
   public final ServiceHandle getHandle() {
      return null;
   }
}
