package com.brarorio.nortemex.data;

/**
 * Holds the board URL of a PaintOnlineInfo in message. kind only affects toString, where kind 1
 * wraps message in angle brackets.
 */
public final class ErrorValue {

	public String message;
	public final int kind;

	public ErrorValue() {
		this.kind = 0;
	}

	public ErrorValue(String message, int kind) {
		this.kind = kind;
		this.message = message;
	}

	@Override
	public String toString() {
		switch (kind) {
			case 1:
				return "<" + this.message + ">";
			default:
				return super.toString();
		}
	}
}
