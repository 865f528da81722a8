/*
 * Checks EventBus dispatch rules by having each subscriber append a letter to ran and comparing
 * the letters in order. A subscriber registered during a post does not receive that post, while
 * ones already registered still do. unregisterPair with a null payload removes a registration made
 * with none.
 */
package com.braririx.droidviewer.event;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bus's rules for who gets an event. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
	private final StringBuilder ran = new StringBuilder();

	/** A subscriber that registers on the key it is called for leaves the event to the subscribers after it. */
	@Test
	public void registeringDuringADispatchKeepsItForTheRest() {
		EventBus.register("busTest.dispatch", null, this, new EventTask() { public void run() {
			ran.append('a');
			EventBus.register("busTest.dispatch", null, EventBusTest.this, task('c'));
		}});
		EventBus.register("busTest.dispatch", null, this, task('b'));
		EventBus.post("busTest.dispatch", null, null);
		// c, registered while a ran, does not run for this post.
		assertEquals("ab", ran.toString());
	}

	/** A subscription made without a payload is removed for its target and no payload. */
	@Test
	public void pairWithoutPayloadIsUnregistered() {
		EventBus.register("busTest.pair", null, this, task('a'));
		EventBus.unregisterPair("busTest.pair", this, null);
		EventBus.post("busTest.pair", null, null);
		assertEquals("", ran.toString());
	}

	private EventTask task(final char name) {
		return new EventTask() { public void run() {
			ran.append(name);
		}};
	}
}
