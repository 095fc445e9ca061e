/*
 * Shared Compose building blocks for the main screen, kept as composable lambda values in one
 * object so callers can pass them straight into slot parameters. They cover the app logo at
 * several sizes and paddings, short button and field labels, a loading spinner card, and a
 * sign-out row. Each visible string comes from a `tr` call that is given an Arabic text and an
 * English text. Most label lambdas take a `RowScope` receiver so they fit content slots that lay
 * their children out in a row, such as button content.
 */
package com.renlenor.muakkad

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.renlenor.muakkad.ui.AppLocale
import com.renlenor.muakkad.ui.LocalAppLocale
import com.renlenor.muakkad.ui.theme.MuakkadTheme
import com.renlenor.muakkad.ui.tr

internal object MainScreenParts {
  /**
   * Entry content that renders `MuakkadScreen` with no theme of its own.
   */
  internal val muakkadScreenContent: @Composable () -> Unit = { MuakkadScreen() }

  /**
   * Nests the screen inside `MuakkadTheme`, so the theme's values are in place before any screen
   * content composes.
   */
  internal val themedContent: @Composable () -> Unit =
    @Composable { MuakkadTheme { muakkadScreenContent() } }

  /**
   * Padding adds 10dp above and below the 42dp image, so the logo takes 62dp of the rail's column
   * height.
   */
  internal val navigationRailLogo: @Composable ColumnScope.() -> Unit = @Composable {
    Image(
        painter = painterResource(R.drawable.muakkad_logo),
        contentDescription = tr("شعار مؤكد", "Muakkad logo"),
        modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 10.dp)
                .size(42.dp))
  }

  /**
   * Renders `LoadingCard`; this and `loadingItemAfterRows` currently produce the same content.
   */
  internal val loadingItem: @Composable LazyItemScope.() -> Unit = @Composable {
    LoadingCard()
  }

  internal val loadingItemAfterRows: @Composable LazyItemScope.() -> Unit = @Composable {
    LoadingCard()
  }

  /**
   * Padding applies on every side, so the 64dp image takes an 84dp square.
   */
  internal val logoLarge: @Composable () -> Unit = @Composable {
    Image(
        painter = painterResource(R.drawable.muakkad_logo),
        contentDescription = tr("شعار مؤكد", "Muakkad logo"),
        modifier = Modifier
                .padding(10.dp)
                .size(64.dp))
  }

  /**
   * A 40dp image plus 7dp on each side gives a 54dp square.
   */
  internal val logoSmall: @Composable () -> Unit = @Composable {
    Image(
        painter = painterResource(R.drawable.muakkad_logo),
        contentDescription = tr("شعار مؤكد", "Muakkad logo"),
        modifier = Modifier
                .padding(7.dp)
                .size(40.dp))
  }

  /**
   * Same image size as `logoLarge` but with 12dp padding, giving an 88dp square instead of 84dp.
   */
  internal val logoPadded: @Composable () -> Unit = @Composable {
    Image(
        painter = painterResource(R.drawable.muakkad_logo),
        contentDescription = tr("شعار مؤكد", "Muakkad logo"),
        modifier = Modifier
                .padding(12.dp)
                .size(64.dp))
  }

  internal val updateNowText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = tr("تحديث الآن", "Update now"), fontWeight = FontWeight.Bold)
  }

  internal val notNowText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = tr("لاحقاً", "Not now"))
  }

  /**
   * A 54dp image plus 8dp on each side gives a 70dp square.
   */
  internal val logoCompact: @Composable () -> Unit = @Composable {
    Image(
        painter = painterResource(R.drawable.muakkad_logo),
        contentDescription = tr("شعار مؤكد", "Muakkad logo"),
        modifier = Modifier
                .padding(8.dp)
                .size(54.dp))
  }

  /**
   * Uses a fixed ARGB color rather than a theme color, so the label keeps this color in any theme.
   */
  internal val paySubscriptionText: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = tr("دفع الاشتراك", "Pay subscription"),
        color = Color(0xFFC9E873),
        fontWeight = FontWeight.Bold)
  }

  /**
   * A 34dp image plus 5dp on each side gives a 44dp square, the smallest logo here.
   */
  internal val logoTiny: @Composable () -> Unit = @Composable {
    Image(
        painter = painterResource(R.drawable.muakkad_logo),
        contentDescription = tr("شعار مؤكد", "Muakkad logo"),
        modifier = Modifier
                .padding(5.dp)
                .size(34.dp))
  }

  internal val closeText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = tr("إغلاق", "Close"), fontWeight = FontWeight.Bold)
  }

  internal val searchPlaceholderText: @Composable () -> Unit = @Composable {
    Text(text = tr("البحث بالمرجع أو رقم الهاتف", "Search by reference or phone"))
  }

  internal val loadingCardContent: @Composable ColumnScope.() -> Unit = @Composable {
    // The full width and the centered alignment keep the spinner in the middle horizontally.
    // Vertical padding of 54dp above and below the 30dp spinner makes the area 138dp tall.
    Box(
        modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 54.dp),
        contentAlignment = Alignment.Center) {
      CircularProgressIndicator(modifier = Modifier.size(30.dp), strokeWidth = 2.5.dp)
    }
  }

  internal val logoutIcon: @Composable () -> Unit = @Composable {
    // A null content description leaves this icon without a spoken label; in `signOutButton` the
    // text next to it names the action.
    Icon(Icons.AutoMirrored.Filled.Logout, null)
  }

  internal val signOutButton: @Composable RowScope.() -> Unit = @Composable {
    // The icon is laid out opposite to the current locale's direction
    val iconDirection = when {
        // For example, with the Arabic locale the icon is given Ltr and so is not auto-mirrored.
        // With any other locale it is given Rtl, so the auto-mirrored icon is flipped.
        LocalAppLocale.current == AppLocale.Arabic -> LayoutDirection.Ltr
        else -> LayoutDirection.Rtl
    }
    // The provider wraps only the icon, so the spacer and the text keep the surrounding layout
    // direction.
    CompositionLocalProvider(LocalLayoutDirection provides iconDirection) { logoutIcon() }
    Spacer(Modifier.width(8.dp))
    Text(text = tr("تسجيل الخروج", "Sign out"))
  }

  internal val addSenderText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = tr("إضافة المرسل", "Add sender"))
  }

  internal val removeText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = tr("حذف", "Remove"))
  }

  internal val senderNameText: @Composable () -> Unit = @Composable {
    Text(text = tr("اسم المرسل", "Sender name"))
  }
}
