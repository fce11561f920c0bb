package jp.wasabeef.richeditor

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

open class RichEditor @SuppressLint("SetJavaScriptEnabled") constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :
    WebView(context, attrs, defStyle) {
    /**
     * Used by queryFormatState so that evaluateJavascript is always called from the main looper.
     */
    protected val handlerMain: Handler = Handler(Looper.getMainLooper())
    /**
     * True only while the last finished page is the editor page, and runScript waits on it.
     */
    private var pageLoaded = false
    /**
     * Holds the cached HTML: the last text passed to setHtml or reported by the page. It stays
     * null until one of those happens.
     */
    private var html: String? = null

    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        android.R.attr.webViewStyle
    ) {
    }

    init {
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        settings.javaScriptEnabled = true
        webChromeClient = WebChromeClient()
        webViewClient = createClient()
        // The page loads asynchronously, so the scripts that applyGravity issues next are deferred
        // by runScript until the load finishes.
        loadUrl(editorUrl)


        applyGravity(context!!,attrs)
    }

    companion object{
        private val callbackScheme:String = "re-callback://"
        private val stateScheme:String = "re-state://"
        private val editorUrl:String = "file:///android_asset/editor2.html"
    }

    interface BoolCallback {
        fun onResult(result: Boolean)
    }
    interface OnTextChangeListener{

    }
    interface OnDecorationChangeListener{

    }
    interface OnInitialLoadListener{

    }

    protected inner class EditorWebViewClient : WebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            // The prefix check ignores case. Finishing any other URL sets the flag back to false,
            // and scripts then wait again.
            pageLoaded = url.startsWith(editorUrl, true)
        }
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // If UTF-8 decoding is unsupported, returning false lets the WebView load the URL
            // itself.
            val decode: String = try {
                URLDecoder.decode(url, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                return false
            }
            if (TextUtils.indexOf(url, callbackScheme) == 0) {
                updateHtml(decode)
                return true
            } else if (TextUtils.indexOf(url, stateScheme) == 0) {
                collectActiveFormats(decode)
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }
    }


    protected fun createClient():EditorWebViewClient{
        return EditorWebViewClient()
    }

    override fun setBackground(background: Drawable) {
        // The bitmap is embedded as a base64 PNG data URL. It is recycled once its text is in the
        // script string, which a deferred retry reuses without touching the bitmap.
        val b = ImageUtils.drawableToBitmap( background)
        runScript("javascript:RE.setBackgroundImage('url(data:image/png;base64," + ImageUtils.bitmapToBase64(b ) + ")');")
        b.recycle()
    }

    fun setBackground(url:String) {
        runScript("javascript:RE.setBackgroundImage('url($url)');");
    }

    override fun setBackgroundColor(color:Int) {
        super.setBackgroundColor(color);
    }

    override fun setBackgroundResource(resource:Int) {
        val b = ImageUtils.resourceToBitmap(context, resource )
        runScript("javascript:RE.setBackgroundImage('url(data:image/png;base64," + ImageUtils.bitmapToBase64(b) + ")');")
        b.recycle()
    }

    override fun setPadding(left:Int, top:Int, right:Int, bottom:Int) {
        super.setPadding(left, top, right, bottom)
        // The padding is applied both to the view and, as CSS pixel values, to the editor page.
        runScript("javascript:RE.setPadding('" + left + "px', '" + top + "px', '" + right + "px', '" +
                bottom + "px');")
    }

    override fun setPaddingRelative(start:Int, top:Int, end:Int, bottom:Int) {
        // still not support RTL.
        setPadding(start, top, end, bottom)
    }
    private fun applyGravity(context : Context, attributeSet:AttributeSet?){
        val ta = context!!.obtainStyledAttributes(attributeSet, intArrayOf(
            android.R.attr.gravity
        ))
        // getInt returns -1 when no gravity is set. The when uses exact equality, so -1 and
        // combined values such as TOP|LEFT (48|3 = 51) match no branch and send no script.
        val gravity = ta.getInt(0, -1)
        when (gravity) {

            Gravity.CENTER -> {
                runScript("javascript:RE.setVerticalAlign(\"middle\")")
                runScript("javascript:RE.setTextAlign(\"center\")")
            }
            Gravity.TOP -> {
                runScript("javascript:RE.setVerticalAlign(\"top\")")
            }
            Gravity.BOTTOM -> {
                runScript("javascript:RE.setVerticalAlign(\"bottom\")")
            }
            Gravity.CENTER_VERTICAL -> {
                runScript("javascript:RE.setVerticalAlign(\"middle\")")
            }
            Gravity.CENTER_HORIZONTAL -> {
                runScript("javascript:RE.setTextAlign(\"center\")")
            }
            Gravity.LEFT -> {
                runScript("javascript:RE.setTextAlign(\"left\")")
            }
            Gravity.RIGHT -> {
                runScript("javascript:RE.setTextAlign(\"right\")")
            }
        }
        // Returns the TypedArray to the system; it must not be read after this.
        ta.recycle()
    }

    fun setOnTextChangeListener(listener: OnTextChangeListener) {
    }

    fun setOnDecorationChangeListener(listener: OnDecorationChangeListener) {
    }

    fun setOnInitialLoadListener(listener: OnInitialLoadListener) {
    }

    fun setHtml(contents: String?) {
        // A null argument becomes an empty document.
        val text: String = contents?:""
        try {
            // Form URL encoding turns an apostrophe into %27 and a space into +, so the text
            // cannot end the JavaScript string literal.
            runScript("javascript:RE.setHtml('" + URLEncoder.encode(text, "UTF-8") + "');")
        } catch (e: UnsupportedEncodingException) { // No handling
        }
        // The cache is updated at once, so getHtml returns the new text even while the script is
        // still waiting for the page.
        html = text
    }

    private fun updateHtml(html0: String) {
        html = html0.replace(callbackScheme.toRegex(), "")
    }
    private fun colorToHex(color: Int): String {
        // Masking drops the alpha byte, so 0x80FF0000 gives "#FF0000".
        return String.format("#%06X", 0xFFFFFF and color)
    }

    fun setEditorFontColor(color: Int) {
        runScript("javascript:RE.setBaseTextColor('" + colorToHex(color) + "');")
    }

    /**
     *
     * @param px A size in pixels
     */
    fun setEditorFontSize(px: Int) {
        runScript("javascript:RE.setBaseFontSize('" + px + "px');")
    }

    fun setEditorBackgroundColor(color: Int) {
        // This sets the native WebView background; no script is sent to the page.
        setBackgroundColor(color)
    }

    /**
     * Define the placeholder text to display when the editor content is empty.
     */
    fun setPlaceholder(placeholder: String) {
        // Backslashes and apostrophes are escaped so the text cannot end the JS string literal.
        runScript("javascript:RE.setPlaceholder('" + placeholder.replace("\\", "\\\\").replace("'", "\\'") + "');")
    }


    /**
     * Before the page has loaded, each call re-posts itself every 100 ms on the view's queue, with
     * no limit, until pageLoaded becomes true.
     */
    protected open fun runScript(javascript: String) {
        if (pageLoaded) {
            evaluateRaw(javascript)
        } else {
            postDelayed({ runScript(javascript) } , 100)

        }
    }


    /**
     * Shortcut to evaluateJavascript call with raw input (no string escape)
     */
    private fun evaluateRaw(javascript: String) {
        // A leading "javascript:" in the text parses as a JavaScript statement label, so the rest
        // of the script runs unchanged. The null callback discards the result.
        evaluateJavascript(javascript, null)
    }

    fun setInputEnabled(inputEnabled: Boolean?) {
        // A null argument is sent as the literal null.
        runScript("javascript:RE.setInputEnabled($inputEnabled)")
    }

    fun setHeading(heading: Int) {
        runScript("javascript:RE.setHeading('$heading');")
    }


    fun setFontSize(fontSize: Int) {
        // Out-of-range values are only logged; the script is still sent, so 9 logs an error and
        // passes '9'.
        if (fontSize > 7 || fontSize < 1) {
            Log.e("RichEditor", "Font size should have a value between 1-7")
        }
        runScript("javascript:RE.setFontSize('$fontSize');")
    }

    fun setTextColor(color: Int) {
        // The two scripts are separate calls, and once the page has loaded they run in this order.
        runScript("javascript:RE.prepareInsert();")
        runScript("javascript:RE.setTextColor('${colorToHex(color)}');")
    }



    fun setTextBackgroundColor(color:Int) {
        runScript("javascript:RE.prepareInsert();")
        runScript("javascript:RE.setTextBackgroundColor('${colorToHex(color)}');")
    }

    fun setBold() {
        runScript("javascript:RE.setBold();");
    }

    fun setItalic() {
        runScript("javascript:RE.setItalic();");
    }

    fun setUnderline() {
        runScript("javascript:RE.setUnderline();");
    }


    fun setBullets() {
        runScript("javascript:RE.setBullets();");
    }

    fun setNumbers() {
        runScript("javascript:RE.setNumbers();");
    }
    fun setIndent() {
        runScript("javascript:RE.setIndent();");
    }

    fun setOutdent() {
        runScript("javascript:RE.setOutdent();");
    }

    private fun collectActiveFormats(message: String) {
        // Uppercasing with Locale.ENGLISH keeps the result independent of the device locale, for
        // example a Turkish dotless i.
        val content = message.replace(stateScheme.toRegex(), "").uppercase(Locale.ENGLISH)
        val formats: MutableList<Format2> = ArrayList<Format2>()
        for (format in Format2.values()) {
            val name: String = format.name
            if (TextUtils.indexOf(content, name) != -1) {
                formats.add(format)
            }
        }
    }

    enum class Format2{
        BOLD, ITALIC, SUBSCRIPT, SUPERSCRIPT, STRIKETHROUGH, UNDERLINE, H1, H2, H3, H4, H5, H6,
        ORDEREDLIST, UNORDEREDLIST,
        JUSTIFYCENTER, JUSTIFYFULL, JUSTUFYLEFT, JUSTIFYRIGHT
    }

    fun focusEditor() {
        requestFocus()
        runScript("javascript:RE.focus();")
    }

    fun setEditorWidth(px: Int) {
        runScript("javascript:RE.setWidth('" + px + "px');")
    }

    fun setEditorHeight(px: Int) {
        runScript("javascript:RE.setHeight('" + px + "px');")
    }

    fun getSelectedText(thenDo: ValueCallback<String>){
        // evaluateJavascript returns the value JSON-encoded, so the first and last characters (the
        // quotes) are cut off. Escapes inside the text stay as they are, and an empty selection
        // gives "".
        evaluateJavascript("window.getSelection().toString()" ) { thenDo.onReceiveValue(it.substring(1, it.length - 1)) }
    }

    private fun queryFormatState(callback: BoolCallback, type:String){
        // Posting to the main looper makes this callable from any thread. The callback gets true
        // only when the result is exactly "true".
        handlerMain.post {
            evaluateJavascript("javascript:document.queryCommandState(\""+ type +"\")") { callback.onResult(it != null && it == "true") }
        }
    }

    fun queryBoldState(callback: BoolCallback){
        queryFormatState(callback, "bold")
    }
    fun queryItalicState(callback: BoolCallback){
        queryFormatState(callback, "italic")
    }
    fun queryUnderlineState(callback: BoolCallback){
        queryFormatState(callback, "underline")
    }
    fun getHtml(): String? {
        return html
    }

}
