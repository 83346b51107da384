package com.pelvera.replicator.batch;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The text encoding of the SQL sentences in a block of operations (UTF-8).
 */
public class LangModule {
	private final Charset charset;

	public LangModule() {
		this.charset = StandardCharsets.UTF_8;
	}

	public byte[] encode(String sText) {
		return sText == null ? null : sText.getBytes(charset);
	}

	public String decode(byte[] data) {
		return data == null ? null : new String(data, charset);
	}
}
