package mellevex.layout.macro.button;

import mellevex.layout.LayoutPart;
import mellevex.layout.macro.Macro;
import mellevex.layout.validator.Validator;

/**
 * A macro showing a button: it holds no value to check.
 */
public abstract class ButtonMacro extends Macro {

	public ButtonMacro(LayoutPart parent) {
		super(parent);
	}

	public void checkMandatory(Validator validator) {
	}
}
