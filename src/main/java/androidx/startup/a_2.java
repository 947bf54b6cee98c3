package androidx.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.lifecycle.ProcessLifecycleInitializer;

import com.elvalio.mobiledialer.call_world_43883.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class a_2 {

    /**
     * Written once under lock e and read without it in c(); volatile lets a reader that skips the
     * lock see a fully built instance.
     */
    private static volatile a_2 d;
    private static final Object            e = new Object();
    final Context                          c;
    final HashSet                          b;
    final HashMap                          a;

    a_2( Context context ) {
        // Keeps the application context so the shared instance never holds on to a shorter-lived
        // context passed in.
        c = context.getApplicationContext();
        b = new HashSet();
        a = new HashMap();
    }

    /**
     * Double-checked creation: the inner test stops two threads that both saw null from each
     * building an instance. Later calls ignore their context argument.
     */
    public static a_2 c( Context context ) {
        if( d == null ) {
            synchronized( e ) {
                if( d == null ) {
                    d = new a_2( context );
                }
            }
        }
        return d;
    }

    public final Object d() {
        // Shares lock e with creation, so ProcessLifecycleInitializer is built at most once even
        // if requested from several threads.
        synchronized( e ) {
            Object obj = a.get( ProcessLifecycleInitializer.class );
            if( obj == null ) {
                obj = b( ProcessLifecycleInitializer.class, new HashSet() );
            }
            return obj;
        }
    }

    // Initializes every component whose manifest meta-data value matches the startup marker
    final void a( Bundle bundle ) {
        try {
            String string = c.getString( R.string.androidx_startup );
            if( bundle != null ) {
                // One in-progress set serves the whole pass, so a dependency reached from two
                // components is still built only once, through the results map a.
                HashSet hashSet = new HashSet();
                for( String str : bundle.keySet() ) {
                    if( string.equals( bundle.getString( str, null ) ) ) {
                        Class<t0.a_2> initializerClass = t0.a_2.class;
                        // A listed class that cannot be loaded ends the pass with
                        // StartupException.
                        Class component = Class.forName( str );
                        if( initializerClass.isAssignableFrom( component ) ) {
                            b.add( component );
                        }
                    }
                }
                for( Class component : (HashSet<Class>) b ) {
                    b( component, hashSet );
                }
            }
        } catch( ClassNotFoundException e ) {
            throw new StartupException( e );
        }
    }

    public final boolean e() {
        return b.contains( ProcessLifecycleInitializer.class );
    }

    // Creates the component after its dependencies; the set holds the components being initialized to detect cycles
    private Object b( Class component, HashSet set ) {
        boolean tracing = v0.a_2.a();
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
            if( !a.containsKey( component ) ) {
                // Marked before its dependencies run and cleared only after its result is stored,
                // so cycle detection covers the whole recursion.
                set.add( component );
                try {
                    t0.a_2 initializer = (t0.a_2) component.getDeclaredConstructor().newInstance();
                    List dependencies = initializer.a();
                    if( !dependencies.isEmpty() ) {
                        for( Class dependency : (List<Class>) dependencies ) {
                            if( !a.containsKey( dependency ) ) {
                                b( dependency, set );
                            }
                        }
                    }
                    // Runs after every dependency loop, so dependency results are already in a
                    // when this initializer runs.
                    obj = initializer.b( c );
                    set.remove( component );
                    a.put( component, obj );
                } catch( Throwable th ) {
                    throw new StartupException( th );
                }
            } else {
                obj = a.get( component );
            }
            return obj;
        } finally {
            Trace.endSection();
        }
    }
}
