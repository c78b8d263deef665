package vn.renrirex.houseads

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import vn.renrirex.houseads.modals.AdModalFactory
import vn.renrirex.houseads.modals.AdPayload
import vn.renrirex.houseads.modals.BannerModal
import vn.renrirex.houseads.modals.InterstitialModal
import vn.renrirex.houseads.modals.RenrirexAdModal

class AdModalFactoryTest {
    private val ad = JSONObject(
        """{"budget": 50, "category": "apps", "click_through_rate": 0.1, "content_url": "/ads/a/index.html",
           "cpc": 0.2, "created_at": "2026-01-01", "description": "d", "display_duration": 4, "id": "a",
           "image_url": null, "is_active": true, "owner_id": "o", "target_url": "https://example.com",
           "title": "t", "updated_at": "2026-01-02"}"""
    )

    @Test
    fun eachTypeGivesItsModal() {
        val expected = RenrirexAdModal(
            50.0, "apps", 0.1, "/ads/a/index.html", 0.2, "2026-01-01", "d", 4, "a", null, true, "o",
            "https://example.com", "t", "2026-01-02"
        )
        assertEquals(expected, AdModalFactory.fromJson("renrirex", ad))
        assertEquals(BannerModal("app.pkg"), AdModalFactory.fromJson("banner", JSONObject("""{"packageOrUrl": "app.pkg"}""")))
        assertEquals(
            InterstitialModal("/i.png", "app.pkg"),
            AdModalFactory.fromJson("interstitial", JSONObject("""{"interstitialImageUrl": "/i.png", "packageOrUrl": "app.pkg"}"""))
        )
        assertEquals(
            AdPayload("a", "/c", "https://t"),
            AdModalFactory.fromJson("dialog", JSONObject("""{"adId": "a", "contentUrl": "/c", "targetUrl": "https://t"}"""))
        )
        assertNull(AdModalFactory.fromJson("Banner", JSONObject("""{"packageOrUrl": "app.pkg"}""")))
    }

    @Test
    fun aMissingKeyGivesNoModal() {
        ad.remove("target_url")
        assertNull(AdModalFactory.fromJson("renrirex", ad))
        assertNull(AdModalFactory.fromJson("interstitial", JSONObject("""{"packageOrUrl": "app.pkg"}""")))
    }
}
