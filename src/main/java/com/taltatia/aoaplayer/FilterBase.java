/*
 * Parses a filter string once into parallel key, operator and value arrays. evaluate then checks
 * an object against every clause through getPropertyValue and matches, and returns true only when
 * all clauses hold.
 */
package com.taltatia.aoaplayer;

/**
 * Parses "key=value" and "key!=value" clauses joined by "&". Values may be in single quotes.
 */
public abstract class FilterBase {
   private final String[] keys;
   private final String[] operators;
   private final String[] values;

   FilterBase( String filterText ) {
      // Splitting comes first, so a quoted value cannot hold '&'; an empty text gives one empty
      // clause, which has no '=' and throws.
      String[] clauses = filterText.split( "&" );
      this.keys = new String[clauses.length];
      this.operators = new String[clauses.length];
      this.values = new String[clauses.length];

      for( int i = 0; i < clauses.length; ++i ) {
         int equals = clauses[i].indexOf( '=' );
         if( equals < 0 ) {
            throw new IllegalArgumentException( "Malformed filter clause: " + clauses[i] );
         }

         // The equals > 0 test keeps charAt off index -1. With "name!='a'" the '=' is at 5, so
         // negated is true and the key ends at 4.
         boolean negated = equals > 0 && clauses[i].charAt( equals - 1 ) == '!';
         String value = clauses[i].substring( equals + 1 ).trim();
         if( value.length() >= 2 && value.startsWith( "'" ) && value.endsWith( "'" ) ) {
            value = value.substring( 1, value.length() - 1 );
         }

         this.keys[i] = clauses[i].substring( 0, negated ? equals - 1 : equals ).trim();
         this.operators[i] = negated ? "!=" : "=";
         this.values[i] = value;
      }
   }

   public boolean evaluate( Object target ) {
      boolean result = true;
      // No short-circuit: subclasses see every clause through matches().
      for( int i = 0; i < this.keys.length; ++i ) {
         if( !this.matches( this.keys[i], this.operators[i], this.values[i], this.getPropertyValue( target, this.keys[i] ) ) ) {
            result = false;
         }
      }

      return result;
   }

   public boolean matches( String key, String operator, String expected, Object value ) {
      // A missing property (null) never equals, so an "=" clause fails on it and a "!=" clause
      // passes.
      boolean equal = value != null && String.valueOf( value ).equals( expected );
      return operator.equals( "=" ) ? equal : !equal;
   }

   public abstract Object getPropertyValue( Object target, String key );
}
