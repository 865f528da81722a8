/*
 * Carries one command: its name, target, argument list, the RemoteDebugger it came from if any, an
 * error text and whether it has been answered.
 */
package com.braririx.droidviewer.element;

import com.braririx.droidviewer.websocket.RemoteDebugger;

import java.util.List;

public final class ParsedCommand {

	/**
	 * Takes a list laid out as name, target, then arguments; for example, ["show", "p1", 5] gives
	 * name show, target p1 and arguments [5]. The list is changed in place and kept as the
	 * arguments, so it must hold at least two items and support remove. The debugger stays null.
	 */
	public ParsedCommand(final List<?> values) {
		name = (String)values.get(0);
		target = (String)values.get(1);
		values.remove(0);
		values.remove(0);
		arguments = values;
	}
	
	public ParsedCommand(final RemoteDebugger rd, final String name, final List<?> args, final String target) {
		debugger = rd;
		this.name = name;
		arguments = args;
		this.target = target;
	}
	
	public boolean hasError() {
		return error != null;
	}
	
	public void setError(final String description) {
		// Stores the error with the command name as prefix; for example, setError("bad index") on
		// show gives "show(): bad index". A later call replaces the earlier text, and hasError
		// then returns true.
		error = String.format("%s(): %s", name, description);
	}
	
	public List<?> getArguments() {
		return arguments;
	}
	
	public String getName() {
		return name;
	}

	/** The channel the command came from, or null. */
	public RemoteDebugger getDebugger() {
		return debugger;
	}

	/** The target; for a command from the channel, the page's callback id. */
	public String getTarget() {
		return target;
	}

	public String getError() {
		return error;
	}
	
	public void markAnswered(boolean success) {
		answered = true;
	}
	
	public boolean isAnswered() {
		return answered;
	}
	
	protected final String name;
	protected final String target;
	
	private RemoteDebugger debugger;
	
	private List<?> arguments;
	private String error;
	private boolean answered;	
}
