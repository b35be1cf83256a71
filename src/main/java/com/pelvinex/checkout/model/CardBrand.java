package com.pelvinex.checkout.model;

/**
 * The card brands the checkout tells apart, with the length of their numbers and security codes.
 * The name is what the service is sent; getCardType() is the brand as people write it.
 */
public enum CardBrand {
    VISA("Visa", 16, 3),
    MASTERCARD("MasterCard", 16, 3),
    DISCOVER("Discover", 16, 3),
    AMEX("AmEx", 15, 4),
    INVALID("", 0, 0);

    private final String cardType;
    private final int numberLength;
    private final int cvvLength;

    CardBrand(String cardType, int numberLength, int cvvLength) {
        this.cardType = cardType;
        this.numberLength = numberLength;
        this.cvvLength = cvvLength;
    }

    public String getCardType() {
        return cardType;
    }

    public int getNumberLength() {
        return numberLength;
    }

    public int getCvvLength() {
        return cvvLength;
    }

    /**
     * Matches a brand as the service or the card scanner names it, in any case; anything else is
     * INVALID.
     */
    public static CardBrand getCardType(String brand) {
        if (brand != null && brand.length() > 0) {
            for (CardBrand value : values()) {
                if (value.name().equalsIgnoreCase(brand) || value.cardType.equalsIgnoreCase(brand)) {
                    return value;
                }
            }
        }
        return INVALID;
    }
}
