package shared;

import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;

import androidx.media3.common.FlagSet;
import androidx.profileinstaller.ProfileInstallReceiver;
import androidx.profileinstaller.ProfileInstaller;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/**
 * What target holds depends on the constructor used. Each method casts it to its own type, so a
 * mismatched target throws ClassCastException.
 */
public final class InstallerCallback implements ProfileInstaller.DiagnosticsCallback {
  public Object target;

  public InstallerCallback(int kind) {
    switch (kind) {
      case 5:
        target = new FlagSet.Builder();
        return;
      default:
        // Access-ordered map.
        target = new LinkedHashMap<>(0, 0.75F, true);
        return;
    }
  }

  /**
   * Always returns at least one name. It returns "none" for null capabilities or no internet, and
   * several names when several transports apply.
   */
  public static ArrayList transportNames(NetworkCapabilities capabilities) {
    ArrayList result = new ArrayList();
    if (capabilities != null
        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
          || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
        result.add("wifi");
      }
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
        result.add("ethernet");
      }
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
        result.add("vpn");
      }
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        result.add("mobile");
      }
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
        result.add("bluetooth");
      }
      // TRANSPORT_SATELLITE exists only from API 35, hence the version check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
          && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_SATELLITE)) {
        result.add("satellite");
      }
      // "other" covers internet on a transport not listed above.
      if (result.isEmpty()
          && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
        result.add("other");
      }
      if (result.isEmpty()) {
        result.add("none");
      }
    } else {
      result.add("none");
    }
    return result;
  }

  @Override
  public void onDiagnosticReceived(int code, Object data) {
    Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
  }

  /** Adds the flag to the wrapped flag set when the condition holds. */
  public void addIf(int flag, boolean condition) {
    // Needs a FlagSet.Builder target, as the kind-5 constructor makes. Any other type fails this cast.
    FlagSet.Builder flags = (FlagSet.Builder) target;
    if (condition) {
      flags.add(flag);
    }
  }

  @Override
  public void onResultReceived(int resultCode, Object extra) {
    String diagnostic;
    switch (resultCode) {
      case ProfileInstaller.RESULT_INSTALL_SUCCESS:
        diagnostic = "RESULT_INSTALL_SUCCESS";
        break;
      case ProfileInstaller.RESULT_ALREADY_INSTALLED:
        diagnostic = "RESULT_ALREADY_INSTALLED";
        break;
      case ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION:
        diagnostic = "RESULT_UNSUPPORTED_ART_VERSION";
        break;
      case ProfileInstaller.RESULT_NOT_WRITABLE:
        diagnostic = "RESULT_NOT_WRITABLE";
        break;
      case ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED:
        diagnostic = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
        break;
      case ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND:
        diagnostic = "RESULT_BASELINE_PROFILE_NOT_FOUND";
        break;
      case ProfileInstaller.RESULT_IO_EXCEPTION:
        diagnostic = "RESULT_IO_EXCEPTION";
        break;
      case ProfileInstaller.RESULT_PARSE_EXCEPTION:
        diagnostic = "RESULT_PARSE_EXCEPTION";
        break;
      case ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS:
        diagnostic = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
        break;
      case ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS:
        diagnostic = "RESULT_DELETE_SKIP_FILE_SUCCESS";
        break;
      // Unlisted codes, including RESULT_META_FILE_REQUIRED_BUT_NOT_FOUND, log an empty message but
      // still set the result code.
      default:
        diagnostic = "";
    }
    // Only a missing profile, an IO exception and a parse exception log at error level. For these,
    // extra is cast to Throwable, so it must be one or null.
    if (resultCode == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND
        || resultCode == ProfileInstaller.RESULT_IO_EXCEPTION
        || resultCode == ProfileInstaller.RESULT_PARSE_EXCEPTION) {
      Log.e("ProfileInstaller", diagnostic, (Throwable) extra);
    } else {
      Log.d("ProfileInstaller", diagnostic);
    }
    ((ProfileInstallReceiver) target).setResultCode(resultCode);
  }

  /** Splits the sequence with the wrapped splitter and returns the parts as an unmodifiable list. */
  public List split(CharSequence sequence) {
    // A null sequence fails here before any splitting starts.
    Objects.requireNonNull(sequence);
    Splitter splitter = (Splitter) this.target;
    Iterator<String> parts = splitter.split(sequence).iterator();
    ArrayList result = new ArrayList<>();
    while (parts.hasNext()) {
      result.add(parts.next());
    }
    // The list is built fresh on each call and cannot be modified by the caller.
    return Collections.unmodifiableList(result);
  }

  public InstallerCallback(Object target) {
    this.target = target;
  }

  /**
   * Leaves target null, so it must be assigned before addIf, onResultReceived or split is called.
   */
  public InstallerCallback() {}
}
