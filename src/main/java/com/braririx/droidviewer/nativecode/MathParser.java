/*
 * Keeps one map of named variables across evaluations: setVariables adds to it, resetVariables
 * empties it, and each evaluate call parses the text again with every current name declared and
 * bound from that map.
 */
package com.braririx.droidviewer.nativecode;

import java.util.HashMap;
import java.util.Map;

import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * Evaluates the math expressions of text tokens (+ - * / ^ %, parentheses, unary minus, the
 * common functions and the constants pi and e) with exp4j. A malformed expression, an unknown
 * name or a division by zero throws.
 */
public final class MathParser {
	private final Map<String, Double> variables = new HashMap<String, Double>();

	public double evaluate(String expression) {
		// The names are declared on the builder so the parser accepts them, and the same map then
		// supplies their values; the text is parsed anew on every call.
		return new ExpressionBuilder(expression)
				.variables(variables.keySet())
				.build()
				.setVariables(variables)
				.evaluate();
	}

	/**
	 * Adds the variables to those already set; null adds none.
	 */
	public void setVariables(Map<String, Double> variables) {
		if (variables != null) {
			// putAll overwrites a name already present, so the latest value for a name wins until
			// resetVariables clears the map.
			this.variables.putAll(variables);
		}
	}

	public void resetVariables() {
		variables.clear();
	}

	/**
	 * The constants are exp4j's own and nothing redefines them, so there is nothing to restore.
	 */
	public void resetConstants() {
	}
}
