/*
 * Tests a service registry through a root handle. Services register under interface classes with
 * string properties and are found by filters made of "&"-joined clauses. When a search matches
 * nothing, a registered factory creates a new service, registers it and activates it, taking its
 * properties from the filter's "=" clauses. The tests also cover deactivating and unregistering
 * services, the order of registered names, and the errors raised for bad input.
 */
package com.taltatia.aoaplayer;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public final class ServiceRegistryTest {
   interface Tune extends ServiceObject {
   }

   /**
    * Keeps the handle that the registry passes to bind, so tests can read a service's properties
    * and active state through getHandle.
    */
   private static class Svc implements Tune {
      private ServiceHandle handle;

      @Override
      public void bind( ServiceHandle handle ) {
         this.handle = handle;
      }

      @Override
      public ServiceHandle getHandle() {
         return this.handle;
      }
   }

   /**
    * Registered as a service itself; calls counts createService invocations, which proves that a
    * second matching search reuses the service already created.
    */
   private static final class Factory extends Svc implements ServiceFactory {
      int calls;

      @Override
      public Collection<Class<?>> getInterfaces() {
         return Collections.<Class<?>>singletonList( Tune.class );
      }

      @Override
      public ServiceObject createService() {
         ++this.calls;
         return new Svc();
      }
   }

   /**
    * JUnit makes a new instance for each test, so each test starts with its own empty registry.
    */
   private final ServiceHandle root = new ServiceHandleImpl( new ServiceRegistry(), null, "root", new PropertyStore() );

   /**
    * Pairs alternate key and value; an odd count would index past the end of the array.
    */
   private static Map<String,String> props( String... pairs ) {
      Map<String,String> map = new HashMap<>();
      for( int i = 0; i < pairs.length; i += 2 ) {
         map.put( pairs[i], pairs[i + 1] );
      }
      return map;
   }

   /**
    * Registers under Tune only, then activates, because a filtered search skips an inactive
    * service, as the first test shows after deactivate.
    */
   private ServiceHandle start( ServiceObject service, String... pairs ) {
      ServiceHandle handle = root.registerService( new Class<?>[] { Tune.class }, service, props( pairs ) );
      handle.activate();
      return handle;
   }

   @Test
   public void registersFindsCreatesAndRemovesServices() {
      Svc a = new Svc();
      ServiceHandle ha = start( a, "name", "a", "kind", "x" );
      assertSame( a, root.findService( Tune.class, "name='a' & kind=x" ) );
      assertNull( root.findService( Tune.class, "name = 'a' & kind = y" ) );

      Factory factory = new Factory();
      ServiceHandle hf = start( factory, "name", "f" );
      // No service is named b yet, so the factory creates one with name=b and kind=x taken from
      // the filter.
      Tune b = root.findService( Tune.class, "name='b' & kind=x" );
      assertNotSame( a, b );
      assertTrue( b.getHandle().isActive() );
      assertEquals( "x", b.getHandle().getProperty( "kind" ) );
      assertSame( b, root.findService( Tune.class, "name='b' & kind=x" ) );
      assertEquals( 1, factory.calls );
      // The factory makes only Tunes, so a search for another type finds nothing and registers nothing.
      assertNull( root.findService( PlaceholderService.class, "name='c'" ) );
      // Names follow registration order, with the created b after a and f.
      assertEquals( Arrays.asList( "a", "f", "b" ), Arrays.asList( root.getServiceNames() ) );

      hf.unregister();
      ha.deactivate();
      assertFalse( ha.isActive() );
      assertNull( root.findService( Tune.class, "name='a'" ) );
      assertSame( a, root.findService( Tune.class, null ) );
      ha.unregister();
      assertSame( b, root.findService( Tune.class, null ) );
      // Unregistering the factory left the service it created still registered.
      assertEquals( Arrays.asList( "b" ), Arrays.asList( root.getServiceNames() ) );
   }

   @Test
   public void filterClausesFollowTheRules() {
      Svc s = new Svc();
      start( s, "name", "s", "kind", "x" );
      String tune = Tune.class.getName();
      // Svc.class is searched even though s was registered under Tune, and each string doubles as
      // the assertion message. The missing property colour satisfies "!=" clauses but never "="
      // clauses, not even "=null".
      for( String hit : new String[] { "class=" + tune, "class!=no.Such", "kind!=y", "colour!=red", "alive=true" } ) {
         assertSame( hit, s, root.findService( Svc.class, hit ) );
      }
      for( String miss : new String[] { "class=java.lang.Runnable", "class!=" + tune, "class=no.Such", "kind!=x", "colour=red", "colour=null" } ) {
         assertNull( miss, root.findService( Svc.class, miss ) );
      }

      // The placeholder fails "kind=x", yet the later "=" clause must still be collected.
      assertEquals( props( "kind", "x", "name", "n" ), new ServiceFilter( "kind=x & other!=z & name='n'" ).getProperties() );
   }

   @Test
   public void rejectsBadRegistrationsAndFilters() {
      // Svc does not implement Runnable, so registering it under Runnable fails.
      assertThrows( IllegalArgumentException.class, () -> root.registerService( new Class<?>[] { Runnable.class }, new Svc(), props( "name", "r" ) ) );
      // Properties without a name are refused.
      assertThrows( IllegalStateException.class, () -> root.registerService( new Class<?>[] { Tune.class }, new Svc(), props( "kind", "x" ) ) );
      // A clause with no operator is rejected when the filter is built.
      assertThrows( IllegalArgumentException.class, () -> new ServiceFilter( "name='a' & kind" ) );
   }
}
