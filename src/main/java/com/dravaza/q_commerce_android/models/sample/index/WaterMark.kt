package com.dravaza.q_commerce_android.models.sample.index

/**
 * Each visible flag pairs with the image URL of the same area. All fields are var, so they can
 * change after creation.
 */
data class WaterMark(
    var coverVisible: Boolean,              // 封面廣播區
    var calloutMsgVisible: Boolean,         // 促銷文字區
    var brandVisible: Boolean,              // 品牌區
    var markVisible: Boolean,               // Q-Commerce 區
    var discountVisible: Boolean,           // 折扣區

    var coverImageUrl: String,              // 封面廣播區 (廣播banner圖片)
    var calloutMsgImageUrl: String,         // 促銷文字區 (廣播促購圖)
    var brandImageUrl: String,              // 品牌區 (品牌圖logo)
    var markImageUrl: String,               // Q-Commerce 區 (店家logo)
    var discountImageUrl: String            // 折扣區 (其他圖)
)
