package com.we.game.core;

/**
 * 资源ID
 */
public final class R {
	private R() {

	}

	/**
	 * 字符串资源
	 */
	public static final class string {
		private string() {

		}

		public static final int app_name = 0x7f0b001f;
	}
}
