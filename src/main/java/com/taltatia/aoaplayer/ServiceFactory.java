/*
 * Creates services on demand and names the interfaces each is registered under.
 */
package com.taltatia.aoaplayer;

import java.util.Collection;

public interface ServiceFactory extends ServiceObject {
   Collection<Class<?>> getInterfaces();

   ServiceObject createService();
}
