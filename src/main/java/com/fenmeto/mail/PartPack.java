package com.fenmeto.mail;

import java.util.List;

import javax.mail.Multipart;
import javax.mail.Part;

/**
 * Holds the outermost multipart of a message and the parts removed from it.
 */
public class PartPack {

	private Multipart multipart;
	private List<Part> parts;

	public Multipart getMultipart() {
		return multipart;
	}

	public void setMultipart(Multipart multipart) {
		this.multipart = multipart;
	}

	public List<Part> getParts() {
		return parts;
	}

	public void setParts(List<Part> parts) {
		this.parts = parts;
	}
}
