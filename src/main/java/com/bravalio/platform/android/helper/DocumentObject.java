package com.bravalio.platform.android.helper;

import com.bravalio.platform.android.Constant;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A node of the help list: a Menu or a Document. Every node has an "id" and a "title"; the node
 * whose id is Constant.helperTargetId, or whose title is Constant.helperTargetTiele, becomes
 * Constant.targetDocumentObject when the list is read.
 */
public abstract class DocumentObject {
	protected String title;
	protected Menu parentMenu;
	protected int siblingsNo;
	protected ArrayList<DocumentObject> subObjects = new ArrayList<DocumentObject>();

	public DocumentObject(JSONObject json, Menu parent, int siblingsNo) {
		this.title = json.optString("title", "");
		this.parentMenu = parent;
		this.siblingsNo = siblingsNo;
		int id = json.optInt("id", -1);
		if((id != -1 && id == Constant.helperTargetId)
				|| (!title.equals("") && title.equals(Constant.helperTargetTiele))){
			Constant.targetDocumentObject = this;
		}
	}

	public String getTitle() {
		return title;
	}

	/** The menu holding this node, null for the main menu. */
	public Menu getParentMenu() {
		return parentMenu;
	}

	/** This node's index among its parent's sub-objects. */
	public int getSiblingsNo() {
		return siblingsNo;
	}

	/** The node's children, in the list's order; empty for a document. */
	public ArrayList<DocumentObject> getSubObjects() {
		return subObjects;
	}
}
