/*
 * These tests check that LoaPost's folder is .LoaPost inside the Loa folder and exists, and that
 * Trace4 forwards each call to the tracer set last, returning null from emitTrace when none is
 * set. KeepingTracer stores every argument it receives in order and returns "trace " plus the
 * number stored so far, so returned strings and list indexes show how many items each call
 * forwarded.
 */
package com.zalberix.nahanni;

import com.zalberix.Harness;
import com.zalberix.nahanni.shared.exceptions.HowDidWeGetHereError;
import com.zalberix.nahanni.shared.util.Trace4;
import com.zalberix.nahanni.shared.util.Tracer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class LoaPostAndTraceTest {

    @Test
    public void loaPostFolderIsInsideTheLoaFolder() {
        assertEquals( new File( Harness.LOA, ".LoaPost" ), LoaPost.getWorkingDirectory() );
        assertTrue( LoaPost.getWorkingDirectory().isDirectory() );
    }

    /** A tracer as a caller hands one in: it keeps what it is given. */
    private static class KeepingTracer implements Tracer {
        final List<Object> kept = new ArrayList<Object>();

        public void event( String description ) {
            kept.add( description );
        }

        public void event( String description, Throwable e ) {
            kept.add( description );
            kept.add( e );
        }

        public String emitTrace( String description ) {
            kept.add( description );
            // For example, event("one") stores 1 item, event("two", e) brings it to 3, and
            // emitTrace("three") makes 4, giving "trace 4".
            return "trace " + kept.size();
        }

        public String emitTrace( String description, Throwable e ) {
            kept.add( description );
            kept.add( e );
            return "trace " + kept.size();
        }

        public String emitTrace( Throwable e ) {
            kept.add( e );
            return "trace " + kept.size();
        }
    }

    @Test
    public void trace4ForwardsToTheTracerHandedIn() {
        final Exception e = new Exception( "why" );
        // With no tracer set yet, events go nowhere and emitTrace returns null.
        Trace4.event( "nobody listens" );
        assertNull( Trace4.emitTrace( "nobody listens", e ) );

        final KeepingTracer tracer = new KeepingTracer();
        Trace4.setTracer( tracer );
        Trace4.event( "one" );
        Trace4.event( "two", e );
        assertEquals( "trace 4", Trace4.emitTrace( "three" ) );
        assertEquals( "trace 6", Trace4.emitTrace( "four", e ) );
        assertEquals( "trace 7", Trace4.emitTrace( e ) );

        final HowDidWeGetHereError error = new HowDidWeGetHereError( "impossible", e );
        // Constructing a HowDidWeGetHereError itself forwards this description and the error to
        // the tracer, at indexes 7 and 8.
        assertEquals( "throwing a HowDidWeGetHere", tracer.kept.get( 7 ) );
        assertSame( error, tracer.kept.get( 8 ) );
        assertSame( e, error.getCause() );
        assertEquals( 9, tracer.kept.size() );

        Trace4.setTracer( null );
        // After setTracer(null) neither the error's constructor nor emitTrace reaches the old
        // tracer, so it still holds 9 items.
        new HowDidWeGetHereError();
        assertNull( Trace4.emitTrace( e ) );
        assertEquals( 9, tracer.kept.size() );
    }
}
