/*
 * Models a text-entry element built from parsed XML attributes. It picks an Android input type
 * from the "f" and "pass" attributes, keeps the commands and macros to run, and registers itself
 * with its GuiEngine page. commit is the path by which an edited value enters the system: it moves
 * onto the UI thread, updates this field or every element sharing its join, runs the change
 * command and macro, publishes a join change and fires InputFieldEdited. fireValueListeners,
 * reached through trigger, runs the plain command and macro instead.
 */
package com.braririx.droidviewer.element;

import android.os.Handler;
import android.text.InputType;
import com.braririx.droidviewer.util.ParseUtils;

import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public final class InputField extends Element {

	// #region Constructors
	
	private boolean autoFocus,	clear;
    private String 	changeCommand, 
    				changeMacro, 
    				command, 
    				macro;
    private int 	m_flags;
	
	public InputField(final Attributes attrs, final GuiEngine page, boolean shouldAttach) {
		super(attrs, page, "s", false);
		// Order matters here. joinNumber still holds the value set by the superclass constructor
		// when it is copied into digitalJoin, and only then is it replaced by the "s" attribute,
		// which defaults to 0.
		digitalJoin = joinNumber;
		joinNumber = ParseUtils.getInt(attrs, "s", 0);		
		
		boolean password = ParseUtils.getBoolean(attrs, "pass", false);
		String f = ParseUtils.getTrimmedString(attrs, "f", "0");
		// The password variations are OR-ed in only by cases 0, 2, 4 and 8. The URI, phone, name
		// and email cases ignore "pass".
		int textPassword = password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0;
		int numberPassword = password ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0;
		int flags;
		
		// Any code not listed, including 1, falls through default into case 0. For example, f="4"
		// with pass="true" gives TYPE_CLASS_NUMBER | TYPE_NUMBER_VARIATION_PASSWORD, while f="5"
		// with pass="true" gives just TYPE_CLASS_PHONE.
		switch (TextUtils.parseInt(f)) {
		default:
		case 0:
			flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | textPassword;
			break;
		case 2:
			flags = InputType.TYPE_CLASS_TEXT | textPassword;
			break;
		case 3:
			flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
			break;
		case 4:
			flags = InputType.TYPE_CLASS_NUMBER | numberPassword;
			break;
		case 5:
			flags = InputType.TYPE_CLASS_PHONE;
			break;
		case 6:
			flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
			break;
		case 7:
			flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
			break;
		case 8:
			flags = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | numberPassword;
			break;
		}
		
		m_flags = flags;
		
	   	clear = ParseUtils.getBoolean(attrs, "clear", false);
	   	autoFocus = ParseUtils.getBoolean(attrs, "autoFocus", false);
	    // The value starts empty whatever the attributes say; commit compares new input against
	    // it.
	    value="";
	    changeCommand = ParseUtils.getString(attrs, "changeCommand", null);
	    changeMacro = ParseUtils.getString(attrs, "changeMacro", null);
	    command = ParseUtils.getString(attrs, "command", null);
	    macro = ParseUtils.getString(attrs, "macro", null);
	    
	    if (shouldAttach) {
	    	attach();
	    }
	}
	
	private InputField(final InputField original) {
		super(original);
		
		autoFocus = original.autoFocus;
		changeCommand = original.changeCommand;
		changeMacro = original.changeMacro;
		clear = original.clear;
		command = original.command;
		m_flags = original.m_flags;
		macro = original.macro;
	}
	
	public Element copy() {
		return new InputField(this);
	}
	
	/**
	 * Registers in the page's all-elements set and, when digitalJoin is nonzero, under "d" plus
	 * that number; for example, digitalJoin 12 gives "d12". detach must remove the same keys.
	 */
	public void attach() {
		page.registerElementAll(this);
		
		if (digitalJoin != 0) {
			page.registerElement(this, String.format("d%d", digitalJoin));
		}
	}
	
	@Override
	public void detach() {
		page.unregisterElementAll(this);
		
		if (digitalJoin != 0) {
			page.unregisterElement(this, String.format("d%d", digitalJoin));
		}
	}
	
	// #endregion
	
	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public String getType() {
		return "Input";
	}
	
	// #region Values
	
	private String inputText = "";
	@Override
	public void setText(String s) {
		// Stores the trimmed text in inputText only. The value field, which commit and the props
		// maps use, is not changed here.
		inputText = TextUtils.trimWhitespace(s);
	}

	// #region Properties
	
	@Override
	public Map<String, String> getMergedProps() {
		final Map<String, String> proplist = super.getMergedProps();
		// Adds the current value under the "[inputval]" key, so any command given these props sees
		// it.
		proplist.put("[inputval]", value);
		return proplist;
	}

	@Override
	public Map<String, String> getJoinProps() {
		final Map<String, String> proplist = super.getJoinProps();
		proplist.put("[inputval]", value);
		return proplist;
	}

	public int getFlags() {
		return m_flags;
	}
	
	public final String getInputText() { return inputText; }
	
	// #endregion
	
	public void fireValueListeners() {
		// The command runs with join props before the macro starts, and the macro is started by
		// name only.
		super.fireValueListeners();
		Map<String, String> props = null;
		if (command != null) {
			props = getJoinProps();
			page.runCommand(command, props);
		}
		
		if (macro != null) {
			if (props == null){
				props = getJoinProps();
			}
			page.startMacro(macro);
		}
	}
	
	public void trigger() {
		fireValueListeners();
	}
	
	public void commit(final String newValue) {
		// Without a page there is nowhere to post or publish, so the call is dropped.
		if (page == null) {
			return;
		}
		
		// Re-post onto the UI thread when called from elsewhere
		if (!page.isUiThread()) {
			final GuiEngine page = this.page;
			final Handler handler = page.getHandler();
			// If the page has no handler, the commit carries on in the calling thread. The posted
			// run calls commit again, so the equality check below uses value as it stands when the
			// post runs.
			if (handler != null) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						commit(newValue);
					}
				});
			
				return;
			}
		}
		
		final String oldValue = value == null ? "" : value;
	
		// An unchanged value stops here, so no command, join change or event fires. A null current
		// value counts as empty.
		if (oldValue.equals(newValue)) {
			return;
		}
		
		// A field in a list, or one with a negative listIndex, updates only itself. Otherwise
		// every element the page has registered under this field's join name gets the new value.
		if (list != null || listIndex < 0) {
			setValue(newValue);
		} else {
			Set<Element> elements = page.getElements(getJoinName());
			if (elements != null) {				
				Iterator<Element> it = elements.iterator();
				while (it.hasNext()) {
					it.next().setValue(newValue);
				}
			}
		}
		
		Map<String, String> props = null;
		// Join props are built once, after the value update, for the change command; the change
		// macro is started by name only.
		if (changeCommand != null || changeMacro != null) {
			props = getJoinProps();
		}
		
		if (changeCommand != null) {
			page.runCommand(changeCommand, props);
		}
	
		if (changeMacro != null) {
			page.startMacro(changeMacro);
		}
	
		// Only fields with a nonzero "s" join publish the change, under the join name with type
		// "s", sendupdate false and this field as sender.
		if (this.joinNumber != 0) {
			page.applyJoinChange(PropertyMap.of(getJoinName(), "key", newValue, "value", "s", "type", false, "sendupdate",
		            this, "sender"));
		}

		// InputFieldEdited fires last, after all the state changes and commands above, and only if
		// the page has an event dispatcher.
		final ScriptBridge eventDispatcher = this.page.getEventDispatcher();
		if (eventDispatcher != null) {
			eventDispatcher.fireObjectEvent(this, Events.EventType.InputFieldEdited);
		}
	}
	
	// #endregion
}
