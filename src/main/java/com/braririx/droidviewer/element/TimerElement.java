/*
 * Runs a page's commands and macros on a repeating delay while the element is shown, with the
 * interval in milliseconds held as the element's value. Showing the element or changing the
 * interval starts the timer, and hiding, disposing or changing the interval stops it. startTimer
 * schedules only on the UI thread and reposts itself otherwise. Outside batch mode it first waits
 * for a reanimateGUI event, which the shared reanimateTask handles. Each tick is a RepeatTask on
 * the page handler that queues the next tick, then runs the commands with the merged properties
 * and starts the macros.
 */
package com.braririx.droidviewer.element;

import android.os.Handler;
import com.braririx.droidviewer.util.ParseUtils;

import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.event.EventTask;
import com.braririx.droidviewer.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public final class TimerElement extends Element {
    /**
     * addCommand and addMacro create these lists on first use, so both stay null until then, and
     * RepeatTask.run does nothing after rescheduling when both are null.
     */
    private List<String> commands;
    private List<String> macros;
    private int intervalMs;
    /**
     * Number of ticks before the timer stops itself; 0 or a negative count keeps it ticking until
     * stopTimer.
     */
    private int repeatCount;
    private boolean repeating;

    /**
     * Pending tick, or null when none is scheduled; startTimer sets it in batch mode, and
     * stopTimer or the final tick clears it.
     */
    protected RepeatTask repeatTask;

    /**
     * The copy gets fresh lists and the timing settings but no repeatTask, so it has nothing
     * scheduled until it is shown.
     */
    private TimerElement(final TimerElement other) {
        super(other);
        if (other.commands != null)
            this.commands = new ArrayList<String>(other.commands);
        if (other.macros != null)
            this.macros = new ArrayList<String>(other.macros);
        this.intervalMs = other.intervalMs;
        this.repeatCount = other.repeatCount;
        this.repeating = other.repeating;
    }

    public TimerElement(final Attributes attrs, final GuiEngine page, final boolean attach) {
        super(attrs, page, "a", attach);
        // The interval string is kept as the element's value, so a later setValue changes the
        // interval; a missing attribute gives 0, which disables the timer.
        this.value = ParseUtils.getTrimmedString(attrs, "interval", "0");
        this.intervalMs = TextUtils.parseInt(value);
        this.repeatCount = ParseUtils.getInt(attrs, "repeatCount", 0);
        this.repeating = repeatCount != 0;
    }

    @Override
    public final Element copy() {
        return new TimerElement(this);
    }

    final void addCommand(final String value) {
        if (commands == null)
            commands = new ArrayList<String>(1);
        commands.add(value);
    }

    final void addMacro(final String value) {
        if (macros == null)
            macros = new ArrayList<String>(1);
        macros.add(value);
    }

    @Override
    public final String toString() {
        return super.toString();
    }

    @Override
    public final String getType() {
        return "Timer";
    }

    @Override
    public final void onShow() {
        super.onShow();
        startTimer();
    }

    @Override
    public final void onHide() {
        stopTimer();
        super.onHide();
    }

    @Override
    public final synchronized void setValue(final String value) {
        // If the interval changes, restart the timer.
        int oldIntervalMs = intervalMs;
        super.setValue(value);
        intervalMs = TextUtils.parseInt(this.value);
        // An unchanged interval leaves a running timer untouched, and a change to 0 only stops it.
        if (intervalMs != oldIntervalMs) {
            stopTimer();
            if (intervalMs != 0)
                startTimer();
        }
    }

    @Override
    public final void dispose() {
        // stopTimer runs before the base dispose; RepeatTask.cancel reads owner.page without a
        // null check.
        stopTimer();
        super.dispose();
    }

    private void stopTimer() {
        // Drops any pending reanimateGUI subscription, so a timer hidden while waiting never
        // starts.
        EventBus.unregister("reanimateGUI", this);
        if (repeatTask != null) {
            repeatTask.cancel();
            repeatTask = null;
        }
    }

    private void startTimer() {
        if (page != null && intervalMs != 0) {
            // May not be setting a timer from a thread other than ui.
            if (!page.isUiThread()) {
                if (page.getHandler() != null) {
                    // The posted Runnable repeats every check on the UI thread; with no handler
                    // nothing is scheduled.
                    final TimerElement timer = this;
                    page.getHandler().post(new Runnable() {
                        @Override
                        public final void run() {
                            timer.startTimer();
                        }
                    });
                }
            } else if (onScreen) {
                // Outside batch mode, wait for the GUI to be reanimated before starting.
                if (!page.isBatchMode()) {
                    // reanimateTask later calls startTimer again, and that pass schedules the
                    // RepeatTask only if the page is then in batch mode.
                    EventBus.register("reanimateGUI", null, this, reanimateTask);
                } else {
                    repeatTask = new RepeatTask(intervalMs, repeatCount);
                    repeatTask.start();
                }
            }
        }
    }

    /**
     * One shared task serves all timers. The timer is taken from the event's source (the subscriber's target).
     */
    private static final EventTask reanimateTask = new EventTask() {
        @Override
        public final void run() {
            TimerElement timer = (TimerElement) this.getEvent().getSource();
            EventBus.unregister("reanimateGUI", timer);
            timer.startTimer();
        }
    };

    final class RepeatTask implements Runnable {
        private TimerElement owner;
        private final int repeatIntervalMs;
        private int remainingRepeats;

        public RepeatTask(final int intervalMs, final int repeatCount) {
            owner = TimerElement.this;
            this.repeatIntervalMs = intervalMs;
            this.remainingRepeats = repeatCount;
        }

        public final void start() {
            Handler h = owner.page.getHandler();
            if (h != null)
                h.postDelayed(this, repeatIntervalMs);
        }

        public final void cancel() {
            Handler h = owner.page.getHandler();
            if (h != null)
                h.removeCallbacks(this);
        }

        @Override
        public final void run() {
            // With repeatCount 3 the first two ticks count 3 to 2 and 2 to 1 and reschedule. The
            // third tick reaches 0, cancels and clears repeatTask, yet still runs its commands
            // below. A count of 0 fails the first test, so the ticks never end.
            if (remainingRepeats > 0 && --remainingRepeats <= 0) {
                cancel();
                owner.repeatTask = null;
            } else {
                // Schedule the next tick.
                GuiEngine eng = owner.page;
                Handler h = eng == null ? null : eng.getHandler();
                if (h != null)
                    h.postDelayed(this, repeatIntervalMs);
            }

            if (owner.commands != null || owner.macros != null) {
                // Runs before owner.props is passed to each command.
                owner.getMergedProps();

                if (owner.commands != null) {
                    for (String macro : owner.commands) {
                        owner.page.runCommand(macro, owner.props);
                    }
                }

                if (owner.macros != null) {
                    for (String macro : owner.macros) {
                        owner.page.startMacro(macro);
                    }
                }
            }
        }
    }
}
