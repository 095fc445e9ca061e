package com.renlenor.muakkad

import com.renlenor.muakkad.sms.SmsParser
import com.renlenor.muakkad.sms.serviceCenterTimestamp
import com.renlenor.muakkad.sync.UploadPermissionPolicy
import com.renlenor.muakkad.sync.UploadPermissionPolicy.Decision
import com.renlenor.muakkad.sync.receiptEligibleForUpload
import com.renlenor.muakkad.util.SenderAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun parserNeedsAnAllowedSenderAndTwoAmountLikeNumbers() {
        val allowed = setOf("0101 234 5678", "Bank Misr")
        val arabic = SmsParser.parse("+201012345678", "تم استلام ١٬٢٥٠٫٠٠ من 01098765432", allowed)
        assertEquals(listOf("1,250.00", "01098765432"), arabic!!.numberTokens)
        assertEquals(64, SmsParser.parse("BANK  MISR", "Paid 3.5 and 7.25", allowed)!!.hash.length)
        assertNull(SmsParser.parse("BANK MISR", "Paid 42 to 1234567", allowed))
        assertNull(SmsParser.parse("+201155555555", "Paid 3.5 and 7.25", allowed))
    }

    @Test
    fun senderAddressesMatchAcrossNumberForms() {
        assertTrue(SenderAddress.matches("00201012345678", "١٠١٢٣٤٥٦٧٨"))
        assertFalse(SenderAddress.matches("+", "-"))
        assertEquals("01512345678", SenderAddress.normalizeEgyptianMobile("+20 15 1234 5678"))
        assertNull(SenderAddress.normalizeEgyptianMobile("01312345678"))
    }

    @Test
    fun uploadPermissionIsRefreshedUnlessStillValid() {
        assertEquals(Decision.Refresh, UploadPermissionPolicy.decide(null, 10))
        assertEquals(Decision.Refresh, UploadPermissionPolicy.decide(10, 10))
        assertEquals(Decision.Upload, UploadPermissionPolicy.decide(11, 10))
        assertEquals(Decision.Refresh, UploadPermissionPolicy.decide(11, 10, forceRefresh = true))
    }

    @Test
    fun receiptsUploadInsideHalfOpenWindowsOrTheLookback() {
        val windows = listOf(100L to 200L)
        assertTrue(receiptEligibleForUpload(150, 10_000, null, 0))
        assertTrue(receiptEligibleForUpload(100, 10_000, windows, 0))
        assertFalse(receiptEligibleForUpload(200, 10_000, windows, 0))
        assertTrue(receiptEligibleForUpload(9_000, 10_000, windows, 1))
        assertFalse(receiptEligibleForUpload(9_000, 10_000, windows, -5))
        assertFalse(receiptEligibleForUpload(150, 10_000, emptyList(), 0))
    }

    @Test
    fun messageTimeIsTheEarliestPlausiblePartTime() {
        assertEquals(5L, serviceCenterTimestamp(listOf(7, 5, 0), 10))
        assertEquals(10L, serviceCenterTimestamp(listOf(0, 11), 10))
    }
}
