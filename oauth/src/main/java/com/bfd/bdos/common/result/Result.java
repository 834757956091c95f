/*
 * Response envelope holding a string code, a message and a payload of any type T, with setters but
 * no getters.
 */
package com.bfd.bdos.common.result;

/**
 * 接口返回结果
 */
public class Result<T> {
	private String code;
	private String msg;
	private T data;

	public void setCode(String code) {
		this.code = code;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setData(T data) {
		this.data = data;
	}
}
