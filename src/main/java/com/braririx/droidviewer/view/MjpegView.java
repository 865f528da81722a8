/*
 * Streams Motion-JPEG over HTTP into an Android view and draws the newest frame scaled to fill it.
 * setSource, play or a reconnect starts a StreamThread, which sends one GET request with optional
 * headers and credentials, takes the multipart boundary from the Content-Type header, splits the
 * body at each boundary, decodes the JPEG in each part and hands the bitmap to setFrame. The
 * decoder thread reports back through ViewHandler messages on the attaching thread: 3 when the
 * request fails, 2 when the body ends (which starts a new stream) and 4 for a state change. The
 * volatile state field is written by both threads, while play, pause and startStream only set
 * desiredState, which onDraw copies into state when it draws a frame. Bitmaps pass through
 * latestFrame and drawingFrame under the view's lock, so a frame being drawn is never recycled by
 * setFrame.
 */
package com.braririx.droidviewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.util.TextUtils;

/**
 * The state values used here are 0 after a reset, 1 while a stream starts, 3 and 4 as read by
 * isPlaying and isPaused, and -1 after a failed request.
 */
public final class MjpegView extends View {

    /**
     * Created in onAttachedToWindow, so handleMessage runs on the thread that attached the view.
     * The decoder thread reaches the view state only through messages 2, 3 and 4.
     */
    final class ViewHandler extends Handler {
        private MjpegView view;
        
        private ViewHandler()
        {
            view = MjpegView.this;
        }
        
        @Override
        public final void handleMessage(Message m) {
            switch(m.what) {
                case 3:
                    // Stream failed: mark the view as errored and let the listener react.
                    if (view.state == 3 || view.state == 4) {
                        view.state = -1;
                        view.notifyModeChanged();
                    }
                    view.state = -1;
                    if (view.listener != null) {
                        MediaView mediaView = view.listener.get();
                        if (mediaView != null) {
                            mediaView.notifyLoadState();
                        }
                    }
                    break;
                // readFrames sends this only when no stop was requested, so a stream closed by
                // stop or by a new setSource never reconnects.
                case 2:
                    // Stream ended: reconnect.
                    view.startStream();
                    break;
                // The decoder thread's state change (arg1).
                case 4:
                    // run sends this only with arg1 set to 1, and only when state is not already
                    // 1.
                    view.state = m.arg1;
                    break;
            }
        }
    }
    
    /**
     * One instance serves one startStream call and reads one HTTP response; every field except
     * stopRequested is touched only by this thread.
     */
    final class StreamThread extends Thread {
        private final BitmapFactory.Options options;
        private BoundarySearcher boundarySearcher;
        private MjpegView view;
        /**
         * Set from the UI thread and checked after each blocking step; it does not interrupt a
         * read in progress, so a stop takes effect when the read returns or the 30-second socket
         * timeout fires.
         */
        private volatile boolean stopRequested;
        private InputStream input;
        private String boundary;
        /**
         * Holds stream bytes not yet consumed, from index 0 up to bufferLength.
         */
        private byte[]   buffer;
        private int      bufferLength;
        
        public StreamThread(BitmapFactory.Options options) {
            super();
            this.view = MjpegView.this;
            this.setName("MJPEG decoder");
            this.options = options;
        }
        
        @Override
        public final void run() {
            DefaultHttpClient httpClient;
            final Uri uri = view.uri;
            try {
                {
                    // Without a handler the state is written directly; otherwise the change is
                    // posted so it happens on the handler's thread.
                    Handler handler = view.handler;
                    if (handler == null) {
                        view.state = 1;
                    } else if (1 != view.state) {
                        handler.sendMessage(handler.obtainMessage(4, 1, 0));
                    }
                }
                BasicHttpParams httpParams = new BasicHttpParams();
                // All three limits are 30000 ms: waiting for a pooled connection, opening the
                // socket and each blocking read.
                ConnManagerParams.setTimeout(httpParams, 30000);
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000);
                HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
                httpClient = new DefaultHttpClient(httpParams);
                httpClient.setRedirectHandler(new DefaultRedirectHandler());
                final HttpGet httpGet = new HttpGet(uri.toString());
                // Headers are added in map order; a repeated name produces repeated header lines.
                if (view.headers != null) {
                    for (Map.Entry<String, String> header : view.headers.entrySet()) {
                        httpGet.addHeader(header.getKey(), header.getValue());
                    }
                }
                
                String username = null, password = null;
                if (view.authParams != null) {
                    username = view.authParams.get("auth_username");
                    password = view.authParams.get("auth_password");
                }

                // Credentials are registered only when a non-empty username and a password (which
                // may be empty) are both present.
                if ((username != null && password != null) && !username.isEmpty()) {
                    String authHost = null;
                    if (view.authParams != null) {
                        authHost = view.authParams.get("auth_host");
                    }
                    if (authHost == null || authHost.isEmpty()) {
                        authHost = AuthScope.ANY_HOST;
                    }
                    
                    int authPort = -1;
                    if (view.authParams != null) {
                        final String port = view.authParams.get("auth_port");
                        // An empty port or "0" is treated like a missing one, leaving -1, which
                        // AuthScope reads as any port.
                        if (port != null && !port.isEmpty() && !port.equals("0")) {
                            authPort = TextUtils.parseInt(port);
                        }
                    }

                    String authRealm = null;
                    if (view.authParams != null) {
                        authRealm = view.authParams.get("auth_realm");
                    }
                    if (authRealm == null || authRealm.isEmpty()) {
                        authRealm = AuthScope.ANY_REALM;
                    }
                    
                    String authScheme = null;
                    if (view.authParams == null) {
                        authScheme = AuthScope.ANY_SCHEME;
                    } else {
                        // Matched without case, so "DIGEST" becomes "Digest"; any other method,
                        // such as "ntlm", becomes any scheme.
                        authScheme = view.authParams.get("auth_method");
                        if (authScheme == null || authScheme.isEmpty()) {
                            authScheme = AuthScope.ANY_SCHEME;
                        } else if (authScheme.equalsIgnoreCase("basic")) {
                            authScheme = "Basic";
                        } else if (authScheme.equalsIgnoreCase("digest")) {
                            authScheme = "Digest";
                        } else {
                            authScheme = AuthScope.ANY_SCHEME;
                        }
                    }
                    
                    final UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
                        username, password);
                    final AuthScope authScope = new AuthScope(authHost, authPort, authRealm, authScheme);

                    // The client answers a server challenge with these credentials only when it
                    // matches host, port, realm and scheme.
                    httpClient.getCredentialsProvider().setCredentials(authScope, creds);
                }
                HttpResponse response = httpClient.execute(httpGet);
                // A stop requested while the request was in flight ends the thread with no message
                // to the view.
                if (stopRequested) return;
                if (response == null) {
                    Handler handler = view.handler;
                    if (handler != null) {
                        handler.sendEmptyMessage(3);
                    }
                    return;
                }
                final StatusLine statusLine = response.getStatusLine();
                final int statusCode = statusLine.getStatusCode();
                // Integer division keeps only the status class: 200 and 206 give 2 and are read,
                // while 401 or 503 give 4 or 5 and report a failure with no reconnect.
                if ((statusCode / 100) != 2) {
                    Handler handler = view.handler;
                    if (handler != null) {
                        handler.sendEmptyMessage(3);
                    }
                } else {
                    final HttpEntity entity = response.getEntity();
                    if (entity == null) {
                        Handler handler = view.handler;
                        if (handler != null) {
                            handler.sendEmptyMessage(3);
                        }
                    } else {
                        // Without a usable boundary nothing is read and no message is sent, so
                        // state keeps the value set at start.
                        if (this.parseBoundary(entity)) {
                            try {
                                this.input = entity.getContent();
                                this.readFrames();
                                if (this.input != null) {
                                    this.input.close();
                                }
                            } catch (Exception e1) {
                            }
                        }
                    }
                }
                // Input is closed and cleared on every path that reaches here; close errors are
                // ignored.
                if (this.input != null) {
                    try {
                        this.input.close();
                        this.input = null;
                    } catch (Exception ex) { }
                }
            } catch (Exception e2) {
                Handler handler = view.handler;
                if (handler != null) {
                    handler.sendEmptyMessage(3);
                }
            }
            return;
        }
        
        // State 0 skips data up to the first boundary; state 1 collects a part and decodes it once the next boundary arrives.
        private void readFrames() {
            boolean end = false;
            try {
                final int boundaryLength = this.boundary.length();
                // The first allocation rounds 8192 up to a 32768-byte buffer.
                if (!this.ensureCapacity(8192)) {
                    return;
                }
                int state = 0;
                while (!end && !stopRequested) {
                    switch (state) {
                        case 0: {
                            final int read = input.read(this.buffer, this.bufferLength, 4096);
                            if (read == -1) {
                                end = true;
                                break;
                            }
                            if (stopRequested) {
                                end = true;
                                break;
                            }
                            // A zero-byte read leaves the buffer as is and loops to read again.
                            if (0 == read) {
                                break;
                            }
                            this.bufferLength += read;
                            // The whole buffered range is searched from index 0 on every read, so
                            // a boundary split across two reads is still found.
                            final int boundaryIndex = this.boundarySearcher.search(this.buffer, 0, this.bufferLength);
                            if (-1 == boundaryIndex) {
                                // Keep only the tail that may hold the start of a boundary.
                                if (this.bufferLength > boundaryLength) {
                                    // For example, with the boundary "--frame" (7 bytes) and 4096
                                    // bytes read without a match, bytes 4089 to 4095 move to the
                                    // front and bufferLength becomes 7.
                                    System.arraycopy(this.buffer, this.bufferLength - boundaryLength, this.buffer, 0, boundaryLength);
                                    this.bufferLength = boundaryLength;
                                }
                                break;
                            }
                            // Bytes after the boundary start the first part. For example,
                            // bufferLength 4103 with the boundary at 100 and length 7 leaves 3996
                            // bytes, from index 107, moved to index 0.
                            final int overshoot = this.bufferLength - boundaryIndex - boundaryLength;
                            if (overshoot > 0) {
                                System.arraycopy(this.buffer, boundaryIndex + boundaryLength, this.buffer, 0, overshoot);
                                this.bufferLength = overshoot;
                            } else {
                                this.bufferLength = 0;
                            }
                            state = 1;
                            break;
                        }
                        case 1:
                            if (!this.ensureCapacity(4096)) {
                                // With nothing buffered there is no tail to keep, so the loop ends
                                // and the finally block asks for a reconnect.
                                if (this.buffer == null || this.bufferLength == 0) {
                                    end = true;
                                    break;
                                }
                                // No room. Keep the tail and resynchronise on the next boundary.
                                final int saveLen = Math.min(
                                     this.bufferLength, 
                                     boundaryLength);
                                // The buffer now holds at most boundaryLength bytes, the only part
                                // that might begin the next boundary.
                                if (saveLen != this.bufferLength) {
                                    System.arraycopy(this.buffer, this.bufferLength - saveLen, 
                                            this.buffer, 0, saveLen);
                                    this.bufferLength = saveLen;
                                }
                                // A second capacity failure after trimming ends the loop.
                                if (!this.ensureCapacity(4096)) {
                                    end = true;
                                    break;
                                }
                                // Back in state 0, bytes are skipped until the next boundary, so
                                // the part that did not fit is dropped.
                                state = 0;
                                break;
                            } else {
                                final int read = input.read(this.buffer, bufferLength, 4096);
                                if (read == -1) {
                                    end = true;
                                    break;
                                }
                                if (stopRequested) {
                                    end = true;
                                    break;
                                }
                                if (read == 0) {
                                    break;
                                }
                                this.bufferLength += read;
                                final int boundaryIndex = this.boundarySearcher.search(this.buffer, 0, this.bufferLength);
                                if (boundaryIndex != -1) {
                                    // Once the handler is released, parts are still split at
                                    // boundaries but no longer decoded.
                                    if (view.handler != null) {
                                        // Search for the JPG start marker (0xFF 0xD8) and decode the data up to the boundary.
                                        final int searchEnd = boundaryIndex - 2;
                                        try {
                                            int i = 0;
                                            while (i < searchEnd) {
                                                // Java bytes are signed, so 0xFF reads as -1 and
                                                // 0xD8 as -40; any part headers before the marker
                                                // are skipped by this scan.
                                                if (this.buffer[i++] == -1) {
                                                    if (this.buffer[i++] == -40) { // 0xd8
                                                        // (-2 is for marker length)
                                                        final Bitmap src = BitmapFactory.decodeByteArray(this.buffer, i - 2, boundaryIndex - i + 2, this.options);
                                                        if (src != null) {
                                                            // A frame decoded after a stop request is not passed
                                                            // to the view.
                                                            if (!stopRequested) {
                                                                view.setFrame(src);
                                                            }
                                                        }
                                                        // Only the first marker found is decoded; if none
                                                        // lies before searchEnd, the part is skipped.
                                                        break;
                                                    }
                                                }
                                            }
                                        } catch (OutOfMemoryError err) {
                                            EventBus.unregisterPair("memoryWarningNotification", this, null);
                                        } catch(Exception ex) {
                                        }
                                    }
                                    // As in state 0, bytes after the boundary begin the next part
                                    // and state stays 1.
                                    final int overshoot = this.bufferLength - boundaryIndex - boundaryLength;
                                    if (overshoot > 0) {
                                        System.arraycopy(this.buffer, this.bufferLength - overshoot, this.buffer, 0, overshoot);
                                        this.bufferLength = overshoot;
                                        state = 1;
                                        break;
                                    }
                                    // The boundary ended the buffer exactly, so the next part
                                    // starts with the next read.
                                    this.bufferLength = 0;
                                    break;
                                }
                                // No boundary yet: the bytes are kept, the next read appends to
                                // them and the search runs again from 0.
                                break;
                            }
                    }
                }
            } catch (Exception ex) {
            } finally {
                // Runs after every exit from the loop, including the early return and any read
                // exception, so a timed-out or finished body leads to a reconnect unless a stop
                // was requested.
                final Handler handler = view.handler;
                if (handler != null && !stopRequested) {
                    handler.sendEmptyMessage(2);
                }
            }
        }
        
        /**
         * Only sets the flag; the socket and input are left to run to close.
         */
        public final void requestStop() {
            stopRequested = true;
        }
        
        /**
         * Grows the buffer so size more bytes fit after bufferLength, keeping the buffered bytes,
         * and returns false when that would pass 524288 bytes or when allocation runs out of
         * memory; a size of zero or less is accepted without change.
         */
        private boolean ensureCapacity(final int size) {
            if (size > 0) {
                if (this.buffer == null) {
                    if (size > 524288) {
                        return false;
                    }
                    try {
                        // Since + binds tighter than &, the size is rounded up to the next
                        // multiple of 32768 above it: 8192 gives 32768, and 32768 gives 65536.
                        this.buffer = new byte[size + 32768 & 0xFFFF8000];
                    } catch (OutOfMemoryError err) {
                        return false;
                    }
                } else {
                    final int newCapacity = this.bufferLength + size;
                    // The cap counts bytes already buffered, so one part close to 512 KiB makes
                    // readFrames resynchronise.
                    if (newCapacity > 524288) {
                        return false;
                    }
                    if (this.buffer.length < newCapacity) {
                        try {
                            final byte[] newBuf = new byte[newCapacity + 32768 & 0xFFFF8000];
                            // For example, bufferLength 30000 plus 4096 needs 34096 bytes, so a
                            // 65536-byte buffer replaces the 32768-byte one.
                            System.arraycopy(this.buffer, 0, newBuf, 0, this.bufferLength);
                            this.buffer = newBuf;
                        } catch (OutOfMemoryError err) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        
        // Takes the multipart boundary from the text after '=' in the Content-Type value.
        private boolean parseBoundary(final HttpEntity entity) {
            final String contentTypeValue = entity.getContentType().getValue();
            if (contentTypeValue != null && !contentTypeValue.isEmpty()) {
                final int valueLen = contentTypeValue.length();
                // The text after the first '=' is taken, skipping spaces, tabs and one opening
                // quote, up to a closing quote or the next ';'. For example,
                // "multipart/x-mixed-replace;boundary=frame" gives "--frame", as does
                // boundary="frame"; or boundary=frame;charset=x. A value ending in '=' gives no
                // boundary.
                int i = contentTypeValue.indexOf('=');
                if (i != -1) {
                    while (i < valueLen - 1) {
                        final char c = contentTypeValue.charAt(i + 1);
                        switch (c) {
                            case '\"': {
                                ++i;
                                break;
                            }
                            case '\t':
                            case ' ': {
                                ++i;
                                continue;
                            }
                        }
                        break;
                    }
                    final int end = contentTypeValue.replace('"', ';').indexOf(';', i + 1);
                    final int boundaryLen = (end == -1 ? valueLen : end) - i - 1;
                    if (boundaryLen > 0) {
                        this.boundary = contentTypeValue.substring(i + 1, i + 1 + boundaryLen).trim();
                        // A value that already starts with "--" is kept as is, so boundary=--frame
                        // also gives "--frame".
                        if (!this.boundary.startsWith("--")) {
                            this.boundary = "--" + this.boundary;
                        }
                        this.boundarySearcher = new BoundarySearcher(this.boundary);
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }
    }
    
    /**
     * Created on attach and cleared by releaseHandler; the decoder thread reads it each time it
     * reports and skips reporting when it is null.
     */
    private Handler handler;
    private WeakReference<MediaView> listener;
    private Paint paint;
    private Uri uri;
    private BitmapFactory.Options decodeOptions;
    /**
     * srcRect is taken from the first frame drawn and kept; dstRect is cleared by onLayout and
     * rebuilt on the next draw.
     */
    private Rect srcRect;
    private Rect dstRect;
    private StreamThread streamThread;
    private volatile int state;
    /**
     * 3 from play, 4 from pause and startStream, 0 from a full reset; onDraw copies it into state.
     */
    private int desiredState;
    private Map<String, String> authParams;
    /** The element's HTTP: headers, sent with each stream request. */
    private Map<String, String> headers;
    /**
     * drawingFrame is the bitmap onDraw is using and latestFrame the newest decoded one; both
     * change only inside the synchronized frame methods.
     */
    private volatile Bitmap drawingFrame;
    private volatile Bitmap latestFrame;
    
    /**
     * With a null listener no thread exists yet, so the reset only leaves state and desiredState
     * at 0.
     */
    public MjpegView(final Context context, final MediaView listener) {
        super(context);
        state = 0;
        desiredState = 0;
        if (listener == null) {
            this.resetState(true);
            this.listener = null;
            return;
        }
        this.listener = new WeakReference<MediaView>(listener);
    }
    
    /**
     * Queued messages are discarded, and later reports from a running decoder thread are skipped;
     * onAttachedToWindow creates a new handler.
     */
    public final void releaseHandler() {
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
    }
    
    /**
     * Runs on the decoder thread; postInvalidate schedules onDraw on the UI thread.
     */
    private synchronized void setFrame(Bitmap b) {
        final Bitmap prev = this.latestFrame;
        this.latestFrame = b;
        // The replaced frame is recycled unless onDraw is using it; releaseFrame recycles that one.
        if (prev != null && prev != b && prev != this.drawingFrame) {
            prev.recycle();
        }
        this.postInvalidate();
    }
    
    /**
     * Marking the frame as in use keeps setFrame from recycling it while it is drawn.
     */
    private synchronized Bitmap acquireFrame() {
        this.drawingFrame = this.latestFrame;
        return this.drawingFrame;
    }
    
    /**
     * Called only after acquireFrame returned a frame; if a newer frame arrived during the draw,
     * the drawn one is recycled here because setFrame skipped it.
     */
    private synchronized void releaseFrame() {
        final Bitmap drawingFrame = this.drawingFrame;
        this.drawingFrame = null;
        if (drawingFrame != this.latestFrame) {
            drawingFrame.recycle();
        }
    }
    
    @Override
    protected final void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Forces the scaled destination to be recomputed for the new size on the next draw.
        this.dstRect = null;
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected final void onDraw(final Canvas canvas) {
        final Bitmap frame = this.acquireFrame();
        boolean drawnOnce = false, paramChanged = false;
        if (frame != null) {
            try {
                if (this.paint == null) {
                    this.paint = new Paint();
                }
                // drawnOnce is true only on the first frame, which triggers the size notification
                // after drawing.
                if (this.srcRect == null) {
                    this.srcRect = new Rect(0, 0, frame.getWidth(), frame.getHeight());
                    drawnOnce = true;
                }
                // State follows play, pause and startStream only here, when a frame is drawn, and
                // the listener is told in the finally block.
                if (this.state != this.desiredState) {
                    this.state = this.desiredState;
                    paramChanged = true;
                }
                if (this.dstRect == null) {
                    final int bitmapWidth = frame.getWidth(), bitmapHeight = frame.getHeight();
                    if (bitmapWidth != 0 && bitmapHeight != 0) {
                        // Scale so the frame's diagonal matches the view's diagonal, centred.
                        final double bitmapBoundDiag = Math.sqrt(bitmapWidth * bitmapWidth + bitmapHeight * bitmapHeight);
                        final int uiWidth = this.getWidth(), uiHeight = this.getHeight();
                        final double uiBoundDiag = Math.sqrt(uiWidth * uiWidth + uiHeight * uiHeight);
                        final double scaleFactor = uiBoundDiag / bitmapBoundDiag;
                        final int dstWidth = (int)Math.floor(bitmapWidth * scaleFactor);
                        final int dstHeight = (int)Math.floor(bitmapHeight * scaleFactor);
                        final int offsetX = (uiWidth - dstWidth) / 2, offsetY = (uiHeight - dstHeight) / 2;
                        this.dstRect = new Rect(offsetX, offsetY, dstWidth + offsetX, dstHeight + offsetY);
                    } else {
                        // The finally block still runs, so the frame is released and notifications
                        // are still sent.
                        return;
                    }
                }
                canvas.drawBitmap(frame, this.srcRect, this.dstRect, this.paint);
            } catch (Exception ex) {
            } finally {
                this.releaseFrame();
                if (drawnOnce) {
                    this.notifySizeKnown();
                }
                if (paramChanged) {
                    this.notifyModeChanged();
                }
            }
        }
    }
    
    @Override
    protected final void onAttachedToWindow() {
        // Repeated attaches keep the first handler, so messages already queued stay valid.
        if (this.handler == null) {
            this.handler = new ViewHandler();
        }
        super.onAttachedToWindow();
    }
    
    /**
     * Each call stops any running thread and starts a new one; with a null uri the fields are
     * stored but nothing starts.
     */
    public final void setSource(final Uri uri, final Map<String, String> headers, final Map<String, String> authParams, final BitmapFactory.Options decodeOptions) {
        this.uri = uri;
        this.decodeOptions = decodeOptions;
        this.authParams = authParams;
        this.headers = headers;
        this.startStream();
        this.requestLayout();
        this.invalidate();
    }
    
    private void startStream() {
        if (this.uri != null) {
            this.resetState(false);
            this.streamThread = new StreamThread(this.decodeOptions);
            // Setting 1 before the thread starts means run sends no message 4; desiredState 4
            // makes the first drawn frame put the view in the paused state unless play sets 3
            // first.
            this.state = 1;
            this.desiredState = 4;
            this.streamThread.start();
        }
    }
    
    /**
     * The old thread sees stopRequested, so it sends no reconnect message when its read ends.
     */
    public final void stop() {
        resetState(true);
    }
    
    /**
     * While a stream is starting or running, only desiredState changes and the next drawn frame
     * applies it.
     */
    public final void play() {
        this.desiredState = 3;
        if (0 == this.state || -1 == this.state) {
            this.startStream();
        }
    }

    /**
     * Decoding continues; isPaused turns true on the next drawn frame.
     */
    public final void pause() {
        this.desiredState = 4;
    }

    /**
     * The old thread is only flagged and may keep running until its current read returns; with all
     * false, desiredState is kept for the caller to set.
     */
    private void resetState(boolean all) {
        if (this.streamThread != null) {
            this.streamThread.requestStop();
            this.streamThread = null;
        }
        this.state = 0;
        if (all) {
            this.desiredState = 0;
        }
    }
    
    /**
     * The listener is held weakly, so it may already be collected; each notify method checks for
     * that.
     */
    private void notifyModeChanged() {
        if (this.listener != null) {
            final MediaView view = this.listener.get();
            if (view != null) {
                view.notifyPlaybackState();
            }
        }
    }
    
    private void notifySizeKnown() {
        if (this.listener != null) {
            final MediaView mediaView = this.listener.get();
            if (mediaView != null) {
                mediaView.notifyMovieInfo();
            }
        }
    }
    
    public final boolean isPlaying() {
        return this.state == 3;
    }
    
    public final boolean isPaused() {
        return this.state == 4;
    }
    
    public final boolean hasSource() {
        return this.uri != null;
    }
}
