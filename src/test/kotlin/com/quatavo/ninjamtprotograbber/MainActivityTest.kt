/*
 * Robolectric tests that drive MainActivity through loading, its error dialogs, the per-row
 * buttons, pull-to-refresh and the drawer menu, against real HTTPS servers from ProxyStub. Before
 * each test the proxies file is copied to a temp file and both servers are started, and After
 * stops them and deletes the copy. The API server rereads that file on every request, so a test
 * changes what the next load gets by writing to it, and simulates an outage by stopping a server
 * and starting it again. Loading runs off the UI thread, so every check waits through waitUntil,
 * which lets real time pass and also drains the main looper.
 */
package com.quatavo.ninjamtprotograbber

import android.app.Dialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.time.Duration

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Runs the app against the stand-in in stubs/, started here on ports 1337 and 443. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own file and can overwrite
     * it freely.
     */
    private val proxies = File.createTempFile("proxies", ".json")
    /**
     * Expected result of copy, share and connect on the row at position 1, so it has to match the
     * entry at that position in stubs/proxies.json.
     */
    private val link = "tg://proxy?server=mt2.example.com&port=8443&secret=dd8899aabbccddeeff"
    /**
     * Nullable so that After can skip a server that was never started; some tests stop one and put
     * a new one here.
     */
    private var api: HttpServer? = null
    private var internet: HttpServer? = null

    @Before fun startStub() {
        // Overwrite is required: createTempFile already made the file, and copyTo would throw
        // FileAlreadyExistsException otherwise.
        File("stubs/proxies.json").copyTo(proxies, true)
        api = ProxyStub.api(proxies.toPath())
        internet = ProxyStub.internet()
    }

    @After fun stopStub() {
        // A delay of 0 closes at once, freeing ports 1337 and 443 for the next test's servers.
        api?.stop(0)
        internet?.stop(0)
        proxies.delete()
    }

    /**
     * Checks the condition before every wait, so a condition that already holds returns at once;
     * gives up with IllegalStateException after 20 s of wall-clock time.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Real sleep lets background threads progress, and idling the paused main looper runs
            // the callbacks they post; either alone would stall.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the activity's start-up
     * loading begins here.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Ready once at least one row is laid out; with the default argument it also launches a new
     * activity.
     */
    private fun loaded(a: MainActivity = launch()) = a.also { waitUntil { a.recyclerview_id.childCount > 0 } }

    /**
     * RecyclerView creates holders only for laid-out positions, so it scrolls first and waits for
     * the layout pass before looking the holder up.
     */
    private fun row(a: MainActivity, position: Int): Recyclerview_Adapter.CustomViewHolder {
        a.recyclerview_id.scrollToPosition(position)
        waitUntil { a.recyclerview_id.findViewHolderForAdapterPosition(position) != null }
        return a.recyclerview_id.findViewHolderForAdapterPosition(position) as Recyclerview_Adapter.CustomViewHolder
    }

    private fun dialog(after: Dialog? = null): AlertDialog {
        // Passing the previous dialog skips it, since getLatestDialog keeps returning it until a
        // new one shows; the second server dialog in unreadableAnswersShowTheServerDialog relies
        // on this.
        waitUntil { ShadowDialog.getLatestDialog().let { it != null && it != after && it.isShowing } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private val AlertDialog.message get() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Idling afterwards runs whatever the click posted, such as a dismissal or a retry, before the
     * caller asserts.
     */
    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Robolectric's package manager resolves nothing by default, so an intent only finds a handler
     * after this registers one; the connect checks depend on that default.
     */
    private fun handle(a: MainActivity, intent: Intent) = shadowOf(a.packageManager).addResolveInfoForIntent(intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "some.app"; name = "Handler" } })

    /**
     * Returns and consumes the next started intent, or null when nothing was started.
     */
    private fun started(a: MainActivity) = shadowOf(a).nextStartedActivity

    /**
     * Unwraps a chooser, failing if the started intent was not one.
     */
    private fun chosen(a: MainActivity) = started(a).let {
        assertEquals(Intent.ACTION_CHOOSER, it.action)
        it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    }

    /** mvn test -Dtest=MainActivityTest#start -Dproxies=FILE starts the app on FILE and prints its rows. */
    @Test fun start() {
        // Rows are compared with this file rather than with the API's answer, which serves the
        // same content.
        val given = File(System.getProperty("proxies", "stubs/proxies.json"))
        given.copyTo(proxies, true)
        val a = launch()
        assertTrue(a.toolbar.navigationIcon != null)
        assertFalse(a.drawerlayout_id.isDrawerOpen(a.navview_id))
        loaded(a)
        val expected = JSONArray(given.readText())
        assertEquals("${expected.length()} Proxy Found", a.textview_itemcound_actionbar.text.toString())
        for (i in 0 until expected.length()) {
            val url = expected.getJSONObject(i).getString("url")
            // For "server=new.example&port=1&secret=s" this yields new.example, 1 and s; the
            // secret takes the rest of the url, and the keys must come in this order or !! throws.
            val (server, port, secret) = Regex("server=([^&]*)&port=([^&]*)&secret=(.*)").find(url)!!.destructured
            val country = expected.getJSONObject(i).getString("country")
            val row = row(a, i)
            assertEquals("Proxy Address : $server", row.textview_proxy.text.toString())
            assertEquals("Proxy Secret : $secret", row.textview_secret.text.toString())
            assertEquals("Proxy Port :  $port", row.textview_port.text.toString())
            assertEquals("Country : $country", row.textview_country.text.toString())
            // Any surrogate means a character outside the Basic Multilingual Plane, such as an
            // emoji flag, which the row must draw through a DynamicDrawableSpan.
            if (country.any { it.isSurrogate() }) {
                val text = row.textview_country.text as Spanned
                assertTrue(text.getSpans(0, text.length, DynamicDrawableSpan::class.java).isNotEmpty())
            }
            println(listOf(row.textview_proxy.text, row.textview_secret.text, row.textview_port.text, row.textview_country.text).joinToString(" | "))
        }
        // reversed: the first entry is at the bottom, the next one above it
        val first = row(a, 0).itemView
        // Position 1 may be unbound or absent when the given file has a single entry, so the order
        // check is then skipped.
        a.recyclerview_id.findViewHolderForAdapterPosition(1)?.let { assertTrue(it.itemView.top < first.top) }
        assertEquals(View.VISIBLE, a.swiptorefresh_id.visibility)
        assertEquals(View.INVISIBLE, a.progressbar_id.visibility)
        assertEquals(View.INVISIBLE, a.textview_onloading.visibility)
    }

    @Test fun pullToRefreshLoadsTheEditedFile() {
        val a = loaded()
        proxies.writeText("""[{"url":"https://t.me/proxy?server=new.example&port=1&secret=s","country":"X"}]""")
        // No public getter exposes the refresh listener, so the private mListener field is read
        // reflectively to trigger the app's own refresh without a swipe gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(a.swiptorefresh_id) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Old rows stay on screen until the reload ends, so it waits for the new count instead of
        // for rows.
        waitUntil { a.textview_itemcound_actionbar.text.toString() == "1 Proxy Found" }
        assertEquals("Proxy Address : new.example", row(a, 0).textview_proxy.text.toString())
    }

    @Test fun noNetworkDialogRetries() {
        // The activity is built without setup so that connectivity can be taken away before
        // onCreate checks it; the original network is saved to restore before retrying.
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val connectivity = controller.get().getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        controller.setup()
        val d = dialog()
        assertEquals("شما به شبکه متصل نیستید", d.message)
        shadowOf(connectivity).setActiveNetworkInfo(network)
        d.click(DialogInterface.BUTTON_POSITIVE)
        loaded(controller.get())
    }

    @Test fun noInternetDialogRetries() {
        // Without a server on 443 the start-up GET of google.com fails while the network still
        // looks connected.
        internet!!.stop(0)
        val a = launch()
        val d = dialog()
        assertTrue(d.message.startsWith("شما به شبکه متصل هستید اما به اینترنت خیر"))
        // The server must be back before the retry, or the same dialog would come again.
        internet = ProxyStub.internet()
        d.click(DialogInterface.BUTTON_POSITIVE)
        loaded(a)
    }

    @Test fun apiDownDialogRetries() {
        api!!.stop(0)
        val a = launch()
        val d = dialog()
        assertTrue(d.message.startsWith("دامنه ای برای اتصال یافت نشد"))
        // Loading indicators stay visible behind the dialog while the API cannot be reached.
        assertEquals(View.VISIBLE, a.progressbar_id.visibility)
        assertEquals(View.VISIBLE, a.textview_onloading.visibility)
        api = ProxyStub.api(proxies.toPath())
        // Clicking here rather than through the click helper avoids idling the looper fully, so
        // runOneTask can stop right after the click's task.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).runOneTask()
        // the retry waits for the API off the UI thread, so the list isn't shown within the click
        assertEquals(View.GONE, a.swiptorefresh_id.visibility)
        loaded(a)
    }

    @Test fun unreadableAnswersShowTheServerDialog() {
        // Valid JSON that holds no proxy list; the second round uses text that is not JSON at all,
        // and only that dialog adds detail after a newline.
        proxies.writeText("{}")
        val a = launch()
        val missing = dialog()
        assertEquals("مشکلی در اتصال به سرور پیش آمد", missing.message)
        proxies.writeText("not json")
        // The file is changed before the retry because the API reads it again on the next request.
        missing.click(DialogInterface.BUTTON_POSITIVE)
        val broken = dialog(missing)
        assertTrue(broken.message.startsWith("مشکلی در اتصال به سرور پیش آمد\n"))
        broken.click(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(a.isFinishing)
    }

    @Test fun rowButtonsActOnTheirRow() {
        val a = loaded()
        // Position 1 rather than 0 proves the buttons use their own row's entry.
        row(a, 1).btn_copy.performClick()
        val clipboard = a.getSystemService(ClipboardManager::class.java)
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("پروکسی کپی شد", ShadowToast.getTextOfLatestToast())

        row(a, 1).btn_share.performClick()
        val share = chosen(a)
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT))

        row(a, 1).btn_connect.performClick()
        // Nothing resolves the tg link yet, so connect starts nothing and shows a toast; once
        // handle registers a resolver it goes through a chooser.
        assertNull(started(a))
        assertEquals("تلگرامی برای اتصال نیست", ShadowToast.getTextOfLatestToast())

        handle(a, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        row(a, 1).btn_connect.performClick()
        val connect = chosen(a)
        assertEquals(Intent.ACTION_VIEW, connect.action)
        assertEquals(link, connect.dataString)
    }

    @Test fun drawerMenuItems() {
        val a = loaded()
        val select = { id: Int -> a.navview_id.menu.performIdentifierAction(id, 0) }
        select(R.id.home_menu_id)
        // Home starts MainActivity again rather than only closing the drawer.
        assertEquals(MainActivity::class.java.name, started(a).component!!.className)

        select(R.id.share_menu_id)
        val share = chosen(a)
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("https://play.google.com/store/apps/details?id="))

        select(R.id.rateus_menu_id)
        assertEquals("market://details?id=${a.packageName}", started(a).dataString)
        val web = "https://play.google.com/store/apps/details?id=${a.packageName}"
        handle(a, Intent(Intent.ACTION_VIEW, Uri.parse(web)))
        // From here on an unresolvable intent throws ActivityNotFoundException, so the unhandled
        // market link fails and the rate action falls back to the Play Store web address
        // registered above.
        shadowOf(a.application).checkActivities(true)
        select(R.id.rateus_menu_id)
        assertEquals(web, started(a).dataString)

        select(R.id.exit_menu_id)
        assertTrue(a.isFinishing)
    }

    @Test fun aboutUsDialog() {
        val a = loaded()
        a.navview_id.menu.performIdentifierAction(R.id.aboutus_menu_id, 0)
        val d = dialog()
        assertEquals("version 1.2.2", d.findViewById<TextView>(R.id.textview_version)!!.text.toString())

        handle(a, Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel")))
        d.findViewById<ImageView>(R.id.telegram_ico)!!.performClick()
        assertEquals("https://t.me/example_channel", chosen(a).dataString)

        handle(a, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example")))
        d.findViewById<ImageView>(R.id.email_ico)!!.performClick()
        // The email intent is started directly, not through a chooser as the Telegram link is.
        assertEquals("mailto:support@mail.example", started(a).dataString)

        d.findViewById<View>(R.id.btn_aboutus)!!.performClick()
        assertFalse(d.isShowing)
    }
}
