package androidx.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.lifecycle.ProcessLifecycleInitializer;

import com.elvalio.mobiledialer.call_world_43883.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class AppInitializer {

    /**
     * Written once under sLock and read without it in getInstance(); volatile lets a reader that
     * skips the lock see a fully built instance.
     */
    private static volatile AppInitializer sInstance;
    private static final Object            sLock = new Object();
    final Context                          mContext;
    final HashSet                          mDiscovered;
    final HashMap                          mInitialized;

    AppInitializer( Context context ) {
        // Keeps the application context so the shared instance never holds on to a shorter-lived
        // context passed in.
        mContext = context.getApplicationContext();
        mDiscovered = new HashSet();
        mInitialized = new HashMap();
    }

    /**
     * Double-checked creation: the inner test stops two threads that both saw null from each
     * building an instance. Later calls ignore their context argument.
     */
    public static AppInitializer getInstance( Context context ) {
        if( sInstance == null ) {
            synchronized( sLock ) {
                if( sInstance == null ) {
                    sInstance = new AppInitializer( context );
                }
            }
        }
        return sInstance;
    }

    public final Object initializeProcessLifecycle() {
        // Shares sLock with creation, so ProcessLifecycleInitializer is built at most once even
        // if requested from several threads.
        synchronized( sLock ) {
            Object obj = mInitialized.get( ProcessLifecycleInitializer.class );
            if( obj == null ) {
                obj = doInitialize( ProcessLifecycleInitializer.class, new HashSet() );
            }
            return obj;
        }
    }

    // Initializes every component whose manifest meta-data value matches the startup marker
    final void discoverAndInitialize( Bundle bundle ) {
        try {
            String string = mContext.getString( R.string.androidx_startup );
            if( bundle != null ) {
                // One in-progress set serves the whole pass, so a dependency reached from two
                // components is still built only once, through the results map mInitialized.
                HashSet hashSet = new HashSet();
                for( String str : bundle.keySet() ) {
                    if( string.equals( bundle.getString( str, null ) ) ) {
                        Class<Initializer> initializerClass = Initializer.class;
                        // A listed class that cannot be loaded ends the pass with
                        // StartupException.
                        Class component = Class.forName( str );
                        if( initializerClass.isAssignableFrom( component ) ) {
                            mDiscovered.add( component );
                        }
                    }
                }
                for( Class component : (HashSet<Class>) mDiscovered ) {
                    doInitialize( component, hashSet );
                }
            }
        } catch( ClassNotFoundException e ) {
            throw new StartupException( e );
        }
    }

    public final boolean isProcessLifecycleEagerlyInitialized() {
        return mDiscovered.contains( ProcessLifecycleInitializer.class );
    }

    // Creates the component after its dependencies; the set holds the components being initialized to detect cycles
    private Object doInitialize( Class component, HashSet set ) {
        boolean tracing = androidx.tracing.Trace.isEnabled();
        Object obj;
        try {
            if( tracing ) {
                Trace.beginSection( component.getSimpleName() );
            }
            // The component is still in the set only while its own dependencies are being built.
            // If A needs B and B needs A, this test fails when B comes back to A.
            if( set.contains( component ) ) {
                throw new IllegalStateException( String.format( "Cannot initialize %s. Cycle detected.", new Object[] {
                        component.getName()
                } ) );
            }
            if( !mInitialized.containsKey( component ) ) {
                // Marked before its dependencies run and cleared only after its result is stored,
                // so cycle detection covers the whole recursion.
                set.add( component );
                try {
                    Initializer initializer = (Initializer) component.getDeclaredConstructor().newInstance();
                    List dependencies = initializer.dependencies();
                    if( !dependencies.isEmpty() ) {
                        for( Class dependency : (List<Class>) dependencies ) {
                            if( !mInitialized.containsKey( dependency ) ) {
                                doInitialize( dependency, set );
                            }
                        }
                    }
                    // Runs after every dependency loop, so dependency results are already in
                    // mInitialized when this initializer runs.
                    obj = initializer.create( mContext );
                    set.remove( component );
                    mInitialized.put( component, obj );
                } catch( Throwable th ) {
                    throw new StartupException( th );
                }
            } else {
                obj = mInitialized.get( component );
            }
            return obj;
        } finally {
            Trace.endSection();
        }
    }
}
