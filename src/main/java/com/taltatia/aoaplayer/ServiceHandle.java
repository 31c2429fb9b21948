/*
 * A registered service's handle: it finds other services by type and filter text, registers new
 * ones with their properties, and switches its own service on, off or out.
 */
package com.taltatia.aoaplayer;

import java.util.Map;

public interface ServiceHandle {
   <E extends ServiceObject> E findService( Class<E> type, String filterText );

   ServiceHandle registerService( Class<?>[] interfaces, ServiceObject newService, Map<String,String> props );

   String getName();

   String getProperty( String key );

   ServiceObject getService();

   void activate();

   void deactivate();

   void unregister();

   String[] getServiceNames();

   boolean isActive();
}
