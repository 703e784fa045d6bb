/*
 * Handles the value returned by a JavaScript score query and decides whether to take a board
 * snapshot. It parses the result as an integer, defaulting to 0. A snapshot runs when force is
 * set, or when the score beats BoardSync.lastScore and at least 5 s have passed since
 * lastUploadTime. It then updates lastScore, sets pending, restarts the 8 s pollTask timer on the
 * BoardSync handler and injects the rasterizing script. The script returns its image through
 * MP_BOARD.onSnapshot, not through this callback.
 */
package app.publish;

import android.os.Handler;
import android.webkit.ValueCallback;

public final class SnapshotCallback implements ValueCallback {
    public final BoardSync boardSync;
    /**
     * When true, the score and time checks are skipped.
     */
    public final boolean force;

    public SnapshotCallback(BoardSync boardSync, boolean force) {
        this.boardSync = boardSync;
        this.force = force;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
        BoardSync boardSync = this.boardSync;
        Runnable runnable = boardSync.pollTask;
        Handler handler = boardSync.handler;
        // Once the sync is stopped, late results from the WebView are dropped.
        if (boardSync.stopped) {
            return;
        }
        // Stays 0 when the value is null or is not an integer.
        int score = 0;
        if (str != null) {
            boolean fromEnd = false;
            try {
                // Strip surrounding double quotes from the evaluated JS value
                int start = 0;
                // Scans in two phases: start moves past leading quotes, then fromEnd switches on
                // and end moves back past trailing quotes. For "\"42\"", start ends at 1 and end
                // at 2, giving 42.
                int end = str.length() - 1;
                while (true) {
                    if (start <= end) {
                        int index = fromEnd ? end : start;
                        char charAt = str.charAt(index);
                        char[] quotes = {'\"'};
                        int match = 0;
                        while (true) {
                            // Compares the character against the one-element quote set; match ends
                            // as 1 for a quote and 0 otherwise.
                            if (match < 1) {
                                if (charAt != quotes[match]) {
                                    match++;
                                } else {
                                    match = 1;
                                    break;
                                }
                            } else {
                                match = 0;
                                break;
                            }
                        }
                        if (!fromEnd) {
                            if (match == 0) {
                                fromEnd = true;
                            } else {
                                start++;
                            }
                        } else if (match == 0) {
                            break;
                        } else {
                            end--;
                        }
                    } else {
                        break;
                    }
                }
                String trimmed = str.subSequence(start, end + 1).toString();
                if (trimmed != null) {
                    // A JavaScript undefined arrives as the text null, which makes parseInt throw;
                    // the exception is swallowed and the score stays 0.
                    score = Integer.parseInt(trimmed);
                }
            } catch (Exception ignored) {
            }
        }
        // Rasterizes the SVG board to WebP and hands the base64 data to MP_BOARD.onSnapshot
        String script = "(function(){  try {    var svg = document.getElementById('canvas');    if (!svg) return;    var bb = null;    try { bb = svg.getBBox(); } catch (e) {}    var has = bb && bb.width > 0 && bb.height > 0;    var pad = 24;    var x = has ? bb.x - pad : 0;    var y = has ? bb.y - pad : 0;    var w = has ? bb.width + 2*pad : 800;    var h = has ? bb.height + 2*pad : 600;    var sc = Math.min(1, 1600/Math.max(w, h));    var cw = Math.max(1, Math.round(w*sc));    var ch = Math.max(1, Math.round(h*sc));    var SEL = 'path,line,polyline,polygon,rect,circle,ellipse,text,image';    var live = svg.querySelectorAll(SEL);    var c = svg.cloneNode(true);    try {      var flat = c.querySelectorAll(SEL);      for (var j = 0; j < flat.length && j < live.length; j++) {        var cs = window.getComputedStyle(live[j]);        var st = flat[j];        st.setAttribute('fill', cs.fill);        st.setAttribute('stroke', cs.stroke);        st.setAttribute('stroke-width', cs.strokeWidth);        st.setAttribute('stroke-linecap', cs.strokeLinecap);        st.setAttribute('stroke-linejoin', cs.strokeLinejoin);        st.setAttribute('opacity', cs.opacity);        st.setAttribute('display', cs.display);        if (flat[j].tagName === 'text') { st.setAttribute('font-family', cs.fontFamily); st.setAttribute('font-size', cs.fontSize); }      }    } catch (e) {}    c.setAttribute('xmlns', 'http://www.w3.org/2000/svg');    c.setAttribute('viewBox', x + ' ' + y + ' ' + w + ' ' + h);    c.setAttribute('width', cw);    c.setAttribute('height', ch);    var s = new XMLSerializer().serializeToString(c);    var img = new Image();    img.onload = function(){      try {        var cv = document.createElement('canvas');        cv.width = cw; cv.height = ch;        var ctx = cv.getContext('2d');        ctx.fillStyle = '#fff';        ctx.fillRect(0, 0, cw, ch);        ctx.drawImage(img, 0, 0, cw, ch);        if (!cv.toBlob) return;        cv.toBlob(function(b){          if (!b) return;          var r = new FileReader();          r.onloadend = function(){            try {              var t = String(r.result);              var i = t.indexOf(',');              if (i >= 0 && window.MP_BOARD) window.MP_BOARD.onSnapshot(t.substring(i+1));            } catch (e) {}          };          r.readAsDataURL(b);        }, 'image/webp', 0.7);      } catch (e) {}    };    img.onerror = function(){};    img.src = 'data:image/svg+xml;charset=utf-8,' + encodeURIComponent(s);  } catch (e) {}})();";
        // The comparison is strict, so an equal score does not count as progress.
        boolean higher = score > boardSync.lastScore;
        // lastUploadTime is only read here; it is never updated in this class.
        boolean elapsed = System.currentTimeMillis() - boardSync.lastUploadTime >= 5000L;
        // Example: a score of 12 against a last score of 10, only 3 s after the last upload and
        // not forced, returns here with nothing done.
        if (!this.force && (!higher || !elapsed)) {
            return;
        }
        // Recorded before the asynchronous snapshot arrives, so later calls compare against this
        // score.
        boardSync.lastScore = score;
        boardSync.pending = true;
        // Removing before posting keeps a single pending pollTask and restarts its 8 s delay.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 8000L);
        // A null result callback is passed because the image comes back asynchronously through
        // MP_BOARD.onSnapshot.
        boardSync.webView.evaluateJavascript(script, null);
    }
}
