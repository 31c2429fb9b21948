package com.taltatia.aoaplayer;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class ServiceRegistry implements Iterable<ServiceHandleImpl> {
   // getServiceNames iterates without the registry lock, so iterators must work on a snapshot.
   private final List<ServiceHandleImpl> handles = new CopyOnWriteArrayList<>();

   @Override
   public final Iterator<ServiceHandleImpl> iterator() {
      return this.handles.iterator();
   }

   final void add( ServiceHandleImpl handle ) {
      this.handles.add( handle );
   }

   final void remove( ServiceHandleImpl handle ) {
      this.handles.remove( handle );
   }
}
