/*
 * Code and message pairs for responses; the filter test expects TOKEN_INVAILD's code and message
 * in an unauthenticated AJAX reply.
 */
package com.bfd.bdos.common.result;

public enum ResultEnum {
	TOKEN_INVAILD("000401", "token无效，请重新登录");

	private final String code;
	private final String msg;

	ResultEnum(String code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
