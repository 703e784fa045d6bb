package com.brarorio.nortemex.data;

/**
 * d always throws i1.g carrying message. kind only affects toString, where kind 1 wraps message in
 * angle brackets.
 */
public final class ErrorValue implements k1.p {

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
	public Object d() {
		switch (kind) {
			case 2:
				throw new i1.g(this.message);
			default:
				throw new i1.g(this.message);
		}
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
