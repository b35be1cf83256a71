package com.pelvinex.checkout.model.walletservices.external.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The art of a card; the first entry is the one shown.
 */
public class CardArts {

	private List<CardArt> cardArt;

	/**
	 * Creates the list on first use, so this never returns null.
	 */
	public List<CardArt> getCardArt() {
		if (cardArt == null) {
			cardArt = new ArrayList<>();
		}
		return cardArt;
	}
}
