/*
 * Matches services against filter text: "class" resolves to the service's class, other keys go
 * through its handle, and "alive" means the handle is active. Each "=" clause met while matching
 * is recorded, and getProperties returns these as key-to-expected pairs.
 */
package com.taltatia.aoaplayer;

import java.util.HashMap;
import java.util.Map;

public final class ServiceFilter extends FilterBase {
   private Map<String,String> properties;

   public ServiceFilter( String filterText ) {
      super( filterText );
   }

   @Override
   public final Object getPropertyValue( Object target, String key ) {
      ServiceObject service = (ServiceObject)target;
      if( key.equals( "class" ) ) {
         return service.getClass();
      } else {
         // Without a handle, as for a PlaceholderService, every key other than "class" resolves to
         // null.
         return service.getHandle() == null ? null : ( key.equals( "alive" ) ? service.getHandle().isActive() : service.getHandle().getProperty( key ) );
      }
   }

   public final Map<String,String> getProperties() {
      if( this.properties == null ) {
         // Evaluating against a dummy service collects the "=" clauses of the filter.
         this.evaluate( new PlaceholderService( this ) );
      }

      return this.properties;
   }

   @Override
   public final boolean matches( String key, String operator, String expected, Object value ) {
      if( operator.equals( "=" ) ) {
         if( this.properties == null ) {
            this.properties = new HashMap<>();
         }

         this.properties.put( key, expected );
      }

      // A "class" clause also accepts subclasses and implementers: with expected
      // "java.util.AbstractList" and value ArrayList.class, "=" holds and "!=" fails. A class name
      // that cannot be loaded satisfies only "!=".
      if( key.equals( "class" ) && ( operator.equals( "=" ) || operator.equals( "!=" ) ) && value instanceof Class ) {
         try {
            Class<?> required = Class.forName( expected );
            return required.isAssignableFrom( (Class<?>)value ) == operator.equals( "=" );
         } catch( ClassNotFoundException e ) {
            return operator.equals( "!=" );
         }
      } else {
         return super.matches( key, operator, expected, value );
      }
   }
}
