/*
 * Ties one service object to a name, a shared property store and a registry of all handles; any
 * handle can look up and register services across that registry. Lookup first scans registered
 * services for one of the requested type that passes the optional filter. Failing that, it asks
 * each registered factory in turn, registers the first suitable product under the factory's
 * interfaces with the filter's equality clauses as properties, and activates it. Registration,
 * lookup, activation, deactivation and removal all lock the registry object.
 */
package com.taltatia.aoaplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ServiceHandleImpl implements ServiceHandle {
    private ServiceRegistry registry;
    private PropertyStore properties;
    private final String name;
    private ServiceObject service;
    private volatile boolean active;

    public ServiceHandleImpl( ServiceRegistry registry, ServiceObject service, String name, PropertyStore properties ) {
        this.registry = registry;
        this.service = service;
        this.properties = properties;
        this.name = name;
    }

    @Override
    public final <E extends ServiceObject> E findService( Class<E> type, String filterText ) {
        synchronized( this.registry ) {
            // A null filter text accepts any registered service of the type.
            ServiceFilter filter = filterText == null ? null : new ServiceFilter( filterText );
            Iterator<ServiceHandleImpl> handles = this.registry.iterator();

            while( handles.hasNext() ) {
                ServiceObject candidate = handles.next().service;
                if( type.isAssignableFrom( candidate.getClass() ) && ( filter == null || filter.evaluate( candidate ) ) ) {
                    return (E)candidate;
                }
            }

            // No registered service matched; let a factory create and register one.
            handles = this.registry.iterator();

            while( handles.hasNext() ) {
                ServiceObject other = handles.next().service;
                if( other instanceof ServiceFactory ) {
                    ServiceFactory factory = (ServiceFactory)other;
                    // The filter's "=" clauses become the new service's properties, so they must
                    // include "name" or registration throws IllegalStateException; with no filter
                    // the empty map always makes it throw.
                    Map<String,String> props = filter == null || filter.getProperties() == null ? new HashMap<>() : filter.getProperties();
                    ServiceObject created = factory.createService();
                    // A service of another type declines, like null: it is neither registered
                    // nor returned as the type asked for.
                    if( created != null && type.isAssignableFrom( created.getClass() ) ) {
                        // Activation binds the product to its new handle and marks it active
                        // before it is returned.
                        this.registerService( factory.getInterfaces().toArray( new Class[0] ), created, props ).activate();
                        return (E)created;
                    }
                }
            }

            return null;
        }
    }

    @Override
    public final ServiceHandle registerService( Class<?>[] interfaces, ServiceObject newService, Map<String,String> props ) {
        synchronized( this.registry ) {
            // Each interface must be implemented by the service's class; one mismatch rejects the
            // registration before anything is stored.
            for( int i = 0; i < interfaces.length; ++i ) {
                if( !interfaces[i].isAssignableFrom( newService.getClass() ) ) {
                    throw new IllegalArgumentException( "Service does not implement " + interfaces[i].getName() );
                }
            }

            // Removes "name" from the caller's map, so the store receives only the remaining
            // entries, keyed by that name.
            String serviceName = props.remove( "name" );
            if( serviceName == null ) {
                throw new IllegalStateException( "No \"name\" property" );
            } else {
                this.properties.register( serviceName, newService.getClass(), props );
                // The new handle shares this registry and store but starts inactive; activation is
                // left to the caller.
                ServiceHandleImpl handle = new ServiceHandleImpl( this.registry, newService, serviceName, this.properties );
                this.registry.add( handle );
                return handle;
            }
        }
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final String getProperty( String key ) {
        return this.properties.getProperty( this.name, key );
    }

    @Override
    public final ServiceObject getService() {
        return this.service;
    }

    @Override
    public final void activate() {
        synchronized( this.registry ) {
            // Binding happens before the flag is set, so during bind the service sees a handle
            // whose isActive is still false.
            this.service.bind( this );
            this.active = true;
        }
    }

    @Override
    public final void deactivate() {
        synchronized( this.registry ) {
            synchronized( this ) {
                // Drops the name's properties from the store but leaves the handle in the
                // registry; unregister removes it.
                this.active = false;
                this.properties.remove( this.name );
            }
        }
    }

    @Override
    public final void unregister() {
        synchronized( this.registry ) {
            this.registry.remove( this );
        }
    }

    @Override
    public final String[] getServiceNames() {
        ArrayList<String> names = new ArrayList<>();
        Iterator<ServiceHandleImpl> handles = this.registry.iterator();

        while( handles.hasNext() ) {
            ServiceObject entry = handles.next().service;
            // Names come from each service's own handle; services whose getHandle returns null are
            // left out.
            if( entry.getHandle() != null ) {
                names.add( entry.getHandle().getName() );
            }
        }

        return names.toArray( new String[0] );
    }

    @Override
    public final boolean isActive() {
        return this.active;
    }
}
