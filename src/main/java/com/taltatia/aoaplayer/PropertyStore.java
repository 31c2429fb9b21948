package com.taltatia.aoaplayer;

import java.util.HashMap;
import java.util.Map;

final class PropertyStore {
   private final Map<String,Map<String,String>> entries = new HashMap<>();

   // The type is not stored: ServiceFilter reads "class" from the service itself.
   final synchronized void register( String name, Class<?> type, Map<String,String> props ) {
      // A copy, so later changes to the caller's map don't leak in.
      this.entries.put( name, new HashMap<>( props ) );
   }

   final synchronized String getProperty( String name, String key ) {
      Map<String,String> props = this.entries.get( name );
      if( props == null ) {
         return null;
      }

      // registerService strips "name" from the props, yet name='...' filters must still match.
      return key.equals( "name" ) ? name : props.get( key );
   }

   final synchronized void remove( String name ) {
      this.entries.remove( name );
   }
}
