/*
 * Receives the result of a WebView script evaluation, reads it as a count and decides whether to
 * render a new board snapshot. A snapshot runs when force is set, or when the count rose above
 * owner.lastCount and at least 5000 ms have passed since owner.lastSnapshotTime. It then records
 * the count, marks owner.snapshotPending, restarts the 8-second timeout on owner.handler and runs
 * a script that passes the image to window.MP_BOARD.onSnapshot. Nothing happens once owner.stopped
 * is set.
 */
package publish;

import android.os.Handler;
import android.webkit.ValueCallback;

public final class SnapshotCallback implements android.webkit.ValueCallback {

	public final BoardSnapshotUploader owner;
	public final boolean force;

	public SnapshotCallback(BoardSnapshotUploader owner, boolean force){
		this.owner = owner;
		this.force = force;
	}

	@Override
	public final void onReceiveValue(Object value){
		String result = (String) value;
		BoardSnapshotUploader owner = this.owner;
		Runnable timeoutTask = owner.timeoutTask;
		Handler handler = owner.handler;
		if (!owner.stopped) {
			int count;
			if (result != null) {
				try {
					// Strip surrounding quote characters before parsing
					int start = 0;
					// evaluateJavascript delivers values JSON-encoded, so a string result arrives
					// quoted. The loop moves start past leading quotes, then moves end back over
					// trailing ones. Example: the four characters quote, 1, 2, quote give start 1
					// and end 2, so "12" is parsed.
					int end = result.length() - 1;
					boolean startFound = false;
					while (start <= end) {
						char ch = result.charAt(!startFound ? start : end);
						boolean isQuote = ch == '"';
						if (!startFound) {
							if (!isQuote) {
								startFound = true;
								continue;
							}
							start++;
							continue;
						}
						if (!isQuote) {
							break;
						}
						end--;
					}
					count = Integer.parseInt(result.subSequence(start, end + 1).toString());
				} catch (Exception e) {
					// A null result, text that is not a whole number, or an all-quote string that
					// leaves nothing to parse each count as 0.
					count = 0;
				}
			} else {
				count = 0;
			}
			// Example: with lastCount 3, a count of 5 triggers a snapshot 6 seconds after the last
			// one but not after 4. An unchanged or lower count waits for force.
			boolean increased = count > owner.lastCount;
			boolean intervalElapsed = System.currentTimeMillis() - owner.lastSnapshotTime >= 5000L;
			if (force || increased && intervalElapsed) {
				// lastCount changes only when a snapshot starts, so a rise that came too early
				// still counts as a rise on a later call.
				owner.lastCount = count;
				owner.snapshotPending = true;
				// Removing before posting leaves exactly one pending run of timeoutTask, so each
				// new snapshot pushes the deadline 8000 ms later.
				handler.removeCallbacks(timeoutTask);
				// The script below pads the canvas bounding box by 24 on each side and falls back
				// to 800 by 600 when the box has no area. It scales so the longer side is at most
				// 1600: a 3000 by 1000 box becomes 3048 by 1048 and is drawn at 1600 by 550. It
				// copies computed styles onto the clone by index, paints on white, encodes WebP at
				// quality 0.7 and passes only the base64 after the comma. The null callback means
				// no value comes back to Java.
				handler.postDelayed(timeoutTask, 8000L);
				// Renders the board SVG into a WebP image and hands it to the MP_BOARD bridge
				owner.webView.evaluateJavascript("(function(){  try {    var svg = document.getElementById('canvas');    if (!svg) return;    var bb = null;    try { bb = svg.getBBox(); } catch (e) {}    var has = bb && bb.width > 0 && bb.height > 0;    var pad = 24;    var x = has ? bb.x - pad : 0;    var y = has ? bb.y - pad : 0;    var w = has ? bb.width + 2*pad : 800;    var h = has ? bb.height + 2*pad : 600;    var sc = Math.min(1, 1600/Math.max(w, h));    var cw = Math.max(1, Math.round(w*sc));    var ch = Math.max(1, Math.round(h*sc));    var SEL = 'path,line,polyline,polygon,rect,circle,ellipse,text,image';    var live = svg.querySelectorAll(SEL);    var c = svg.cloneNode(true);    try {      var flat = c.querySelectorAll(SEL);      for (var j = 0; j < flat.length && j < live.length; j++) {        var cs = window.getComputedStyle(live[j]);        var st = flat[j];        st.setAttribute('fill', cs.fill);        st.setAttribute('stroke', cs.stroke);        st.setAttribute('stroke-width', cs.strokeWidth);        st.setAttribute('stroke-linecap', cs.strokeLinecap);        st.setAttribute('stroke-linejoin', cs.strokeLinejoin);        st.setAttribute('opacity', cs.opacity);        st.setAttribute('display', cs.display);        if (flat[j].tagName === 'text') { st.setAttribute('font-family', cs.fontFamily); st.setAttribute('font-size', cs.fontSize); }      }    } catch (e) {}    c.setAttribute('xmlns', 'http://www.w3.org/2000/svg');    c.setAttribute('viewBox', x + ' ' + y + ' ' + w + ' ' + h);    c.setAttribute('width', cw);    c.setAttribute('height', ch);    var s = new XMLSerializer().serializeToString(c);    var img = new Image();    img.onload = function(){      try {        var cv = document.createElement('canvas');        cv.width = cw; cv.height = ch;        var ctx = cv.getContext('2d');        ctx.fillStyle = '#fff';        ctx.fillRect(0, 0, cw, ch);        ctx.drawImage(img, 0, 0, cw, ch);        if (!cv.toBlob) return;        cv.toBlob(function(b){          if (!b) return;          var r = new FileReader();          r.onloadend = function(){            try {              var t = String(r.result);              var i = t.indexOf(',');              if (i >= 0 && window.MP_BOARD) window.MP_BOARD.onSnapshot(t.substring(i+1));            } catch (e) {}          };          r.readAsDataURL(b);        }, 'image/webp', 0.7);      } catch (e) {}    };    img.onerror = function(){};    img.src = 'data:image/svg+xml;charset=utf-8,' + encodeURIComponent(s);  } catch (e) {}})();",
						null);
			}
		}
	}

}
