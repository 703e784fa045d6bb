/*
 * Packs three two-argument callbacks into one Function2, with the behavior picked by the caseIndex
 * fixed at construction. Cases 0 and 1 unbox two integers and pass them, with the receiver, to a
 * GenericTaskRunnable queued on the main thread, through RandomStyleExporter.mainHandler or the
 * activity's runOnUiThread. Any other index treats the receiver as a list of delimiter strings. It
 * searches the text argument for the earliest delimiter at or after a start index and returns a
 * (position, delimiter length) pair, or null.
 */
package com.brarorio.nortemex.processor;

import android.os.Handler;

import com.brarorio.nortemex.home.GenericTaskRunnable;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class DispatchLambda extends Lambda implements Function2 {
    /**
     * Selects the branch in invoke; every value other than 0 and 1 falls to the delimiter search,
     * so receiver must be of the type that branch casts it to.
     */
    public final int caseIndex;
    public final Object receiver;

    public DispatchLambda(int caseIndex, Object receiver) {
        super(2);
        this.caseIndex = caseIndex;
        this.receiver = receiver;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        switch (this.caseIndex) {
            case 0: {
                // Both arguments must be Numbers, or the cast throws ClassCastException; the
                // trailing 3 is handed unchanged to GenericTaskRunnable with the listener.
                int intValue = ((Number) arg1).intValue();
                int intValue2 = ((Number) arg2).intValue();
                Handler handler = RandomStyleExporter.mainHandler;
                EffectProgressListener batchListener = (EffectProgressListener) this.receiver;
                handler.post(new GenericTaskRunnable(batchListener, intValue, intValue2, 3));
                return Unit.INSTANCE;
            }
            case 1: {
                int currentPage = ((Number) arg1).intValue();
                int totalPages = ((Number) arg2).intValue();
                com.brarorio.nortemex.activity.NorteMexActivity activity = (com.brarorio.nortemex.activity.NorteMexActivity) this.receiver;
                // Same unboxing as case 0, but queued through the activity's own UI-thread runner
                // and tagged 4.
                activity.runOnUiThread(new GenericTaskRunnable(activity, currentPage, totalPages, 4));
                return Unit.INSTANCE;
            }
            default: {
                // 从 startIndex 起查找任一分隔串，找到时返回 (位置, 长度)
                CharSequence text = (CharSequence) arg1;
                int startIndex = ((Number) arg2).intValue();
                Intrinsics.checkNotNullParameter(text, "$this$$receiver");
                List delimiters = (List) this.receiver;
                int size = delimiters.size();
                Pair result = null;
                Pair match;
                search:
                {
                    // A single delimiter uses a plain indexOf, and the count checks below cannot
                    // fail here because size is already 1; indexOf treats a negative startIndex as
                    // 0.
                    if (size == 1) {
                        int count = delimiters.size();
                        if (count == 0) {
                            throw new NoSuchElementException("List is empty.");
                        }
                        if (count != 1) {
                            throw new IllegalArgumentException("List has more than one element.");
                        }
                        String str = (String) delimiters.get(0);
                        int index = text.toString().indexOf(str, startIndex);
                        if (index >= 0) {
                            Integer first = index;
                            match = new Pair(first, str);
                        } else {
                            match = null;
                        }
                    } else {
                        // Clamped so the range starts at a valid position. The range ends at
                        // text.length() inclusive, so the last probe sits just past the final
                        // character, where only an empty delimiter can match.
                        startIndex = startIndex < 0 ? 0 : startIndex;
                        IntProgression progression = new IntRange(startIndex, text.length());
                        int step = progression.getStep();
                        int last = progression.getLast();
                        if (text instanceof String) {
                            // IntRange always steps by 1, so this check fails only when startIndex
                            // exceeds the text length, which yields null.
                            if (step > 0 && startIndex <= last || step < 0 && last <= startIndex) {
                                while (true) {
                                    String found = null;
                                    Iterator iterator = delimiters.iterator();
                                    // Delimiters are tried in list order at each position, so the
                                    // first listed match wins even when a later one is longer. For
                                    // example, text "a,b;c" with delimiters [";", ","] from 0
                                    // finds nothing at 0 and matches "," at 1.
                                    while (iterator.hasNext()) {
                                        String it = (String) iterator.next();
                                        // The comparison is case-sensitive, and regionMatches
                                        // returns false rather than throwing when the delimiter
                                        // would run past the end of the text.
                                        if (it.regionMatches(false, 0, (String) text, startIndex, it.length())) {
                                            found = it;
                                            break;
                                        }
                                    }
                                    if (found != null) {
                                        Integer first = startIndex;
                                        match = new Pair(first, found);
                                        break search;
                                    }
                                    if (startIndex == last) {
                                        break;
                                    }
                                    startIndex += step;
                                }
                                match = null;
                            } else {
                                match = null;
                            }
                        } else if (step > 0 && startIndex <= last || step < 0 && last <= startIndex) {
                            while (true) {
                                String found = null;
                                Iterator iterator = delimiters.iterator();
                                while (iterator.hasNext()) {
                                    String it = (String) iterator.next();
                                    // Non-String text goes through toString and startsWith, which
                                    // gives the same positions as the String branch.
                                    if (text.toString().startsWith(it, startIndex)) {
                                        found = it;
                                        break;
                                    }
                                }
                                if (found != null) {
                                    Integer first = startIndex;
                                    match = new Pair(first, found);
                                    break search;
                                }
                                if (startIndex == last) {
                                    break;
                                }
                                startIndex += step;
                            }
                            match = null;
                        } else {
                            match = null;
                        }
                    }
                }
                // The matched delimiter is replaced by its length, so the example above returns
                // (1, 1); an empty delimiter list or no match leaves result null.
                if (match != null) {
                    Object first = match.getFirst();
                    Integer length = ((String) match.getSecond()).length();
                    result = new Pair(first, length);
                }
                return result;
            }
        }
    }
}
