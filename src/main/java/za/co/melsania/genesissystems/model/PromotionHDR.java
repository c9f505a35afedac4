package za.co.melsania.genesissystems.model;

/**
 * Common type of the promotion headers PROMO_COMBO_HDR and PROMO_VARIANT_HDR, so either kind can
 * be held and passed as one promotion header.
 */
public interface PromotionHDR {
}
