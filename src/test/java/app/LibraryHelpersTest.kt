/*
 * Plain JUnit checks, with no Robolectric runner, for small helpers around library types. They
 * cover suppressed exceptions, an empty message digest, a subscription-returning observable, a
 * loader registry keyed by model and resource class, a jsoup tag selector and a data-buffer
 * observable. Each test builds the smallest stub the helper needs, such as the Source and
 * ListBuffer classes below, and checks one visible effect.
 */
package app

import app.compat.exception.ThrowableSuppressor
import app.digest.SharedEmptyDigest
import app.function.Subscriber
import app.html.ElementSelector
import app.html.Evaluator
import app.loader.RequestRegistry
import app.loader.RequestSource
import app.observer.ObservableResult
import app.subscription.Subscription
import com.google.android.gms.common.data.AbstractDataBuffer
import load.ModelLoader
import org.jsoup.Jsoup
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.charmas.android.reactivelocation2.DataBufferObservable
import java.io.File
import java.security.MessageDigest

class LibraryHelpersTest {

    @Test
    fun throwableSuppressorAddsTheSuppressedException() {
        val cause = IllegalStateException("main")
        val extra = RuntimeException("extra")
        // The helper attaches extra to cause, so cause.suppressed afterwards holds exactly that
        // one throwable.
        ThrowableSuppressor().addSuppressed(cause, extra)
        assertArrayEquals(arrayOf<Throwable>(extra), cause.suppressed)
    }

    @Test
    fun sharedEmptyDigestAddsNothing() {
        val digest = MessageDigest.getInstance("SHA-256")
        SharedEmptyDigest.getInstance().updateDigest(digest)
        // A fresh SHA-256 digest of no input is the reference; the two results match only if
        // updateDigest fed zero bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(), digest.digest())
        // getInstance hands back one shared object every time.
        assertSame(SharedEmptyDigest.getInstance(), SharedEmptyDigest.getInstance())
    }

    @Test
    fun collectReturnsTheSubscriptionOfTheStartedEmission() {
        val started = object : Subscription {}
        val result = object : ObservableResult<String>() {
            // emitTo passes the started subscription straight to the subscriber; collect must
            // return what the subscriber received.
            override fun emitTo(subscriber: Subscriber<in Subscription>) = subscriber.accept(started)
        }
        assertSame(started, result.collect())
    }

    @Test
    fun registryPicksTheSourceRegisteredForThePair() {
        val registry = RequestRegistry()
        val source = Source<String, File>(object : ModelLoader<String> {})
        registry.put(String::class.java, File::class.java, source)
        // A second source for String to ByteArray shows that the registry keys on both classes,
        // not on the model class alone.
        registry.put(String::class.java, ByteArray::class.java, Source<String, ByteArray>(null))
        assertSame(source, registry.get(String::class.java, File::class.java))
        // A pair never registered gets the empty source.
        assertNull(registry.get(Int::class.java, File::class.java).modelLoader)
    }

    /**
     * Minimal source holding only a loader, possibly null; encoder and decoders are null because
     * the registry check never reads them.
     */
    private class Source<T, Z>(private val loader: ModelLoader<T>?) : RequestSource<T, Z> {
        override fun getModelLoader() = loader
        override fun getEncoder() = null
        override fun getSourceDecoder() = null
        override fun getFileDecoder() = null
    }

    @Test
    fun selectorFindsTagsDepthFirstIgnoringCase() {
        // The first P is upper case in the markup and b sits one level deeper inside a span; the
        // expected a, b, c is document order.
        val body = Jsoup.parse("<div><P>a</P><span><p>b</p></span></div><p>c</p>").body()
        val found = ElementSelector.select(Evaluator.TagEvaluator("p"), body)
        assertEquals(listOf("a", "b", "c"), found.map { it.text() })
        // toHtml joins the outer HTML of the found elements with newlines, and tag names come out
        // in lower case.
        assertEquals("<p>a</p>\n<p>b</p>\n<p>c</p>", found.toHtml())
        // Only the subtree of the root is searched.
        assertEquals(1, ElementSelector.select(Evaluator.TagEvaluator("p"), body.selectFirst("span")).size)
    }

    @Test
    fun dataBufferObservableEmitsEveryItemCompletesAndReleases() {
        val buffer = ListBuffer(listOf("x", "y", "z"))
        // test() subscribes a test observer; assertResult checks the three items in order, then
        // completion with no error.
        DataBufferObservable.from(buffer).test().assertResult("x", "y", "z")
        // The buffer is released once the observable has emitted every item.
        assertTrue(buffer.released)
    }

    /**
     * Data buffer over a plain list that records whether release was called; null is passed as the
     * data holder, and count and items come from the list.
     */
    private class ListBuffer(private val items: List<String>) : AbstractDataBuffer<String>(null) {
        var released = false
        override fun getCount() = items.size
        override fun get(position: Int) = items[position]
        override fun release() {
            released = true
        }
    }
}
