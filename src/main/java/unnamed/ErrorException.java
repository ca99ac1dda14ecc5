/*
 * Carries a numeric error code alongside the usual message and cause, and turns that code into a
 * localized string for display. getUserMessage maps each known code to a string resource and needs
 * a Context for the lookup. Codes it does not list fall back to the detail message given at
 * construction, or to the exception's own message.
 */
package unnamed;

import android.content.Context;

public class ErrorException extends Exception {

  /**
   * Stays 0 for the no-argument and Throwable-only constructors, so getUserMessage takes its
   * default branch for them.
   */
  private int errorCode;

  /**
   * Set only by the constructors that take a detail message, and null otherwise.
   */
  private String errorMessage;

  public ErrorException() {
    super();
  }

  public ErrorException(int errorCode, String detailMessage) {
    super(detailMessage);
    this.errorCode = errorCode;
    errorMessage = detailMessage;
  }

  /**
   * With no detail message, getMessage comes from the cause, which the default branch of
   * getUserMessage falls back to.
   */
  public ErrorException(int errorCode, Throwable throwable) {
    super(throwable);
    this.errorCode = errorCode;
  }

  public ErrorException(int errorCode, String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
    this.errorCode = errorCode;
    errorMessage = detailMessage;
  }

  public ErrorException(Throwable throwable) {
    super(throwable);
  }

  public int getErrorCode() {
    return errorCode;
  }

  /**
   * is_open_browser_enabled changes only the text for code 117, and capacity only the text for
   * code 132; every other code ignores both.
   */
  public String getUserMessage(Context context, boolean is_open_browser_enabled, long capacity) {
    switch (errorCode) {
      case 121:
        return context.getString(ResourceIds2.StringIds.file_not_found_server);
      case 127:
        return context.getString(ResourceIds2.StringIds.link_expired);
      case 122:
        return context.getString(ResourceIds2.StringIds.access_forbidden);
      case 117:
        String msg = context.getString(ResourceIds2.StringIds.url_returned_webpage);
        if (is_open_browser_enabled) {
          // The tap hint is appended in parentheses after the trimmed message, which is passed
          // through AppUtils.trimEnd with ".".
          msg = AppUtils.trimEnd(msg.trim(), ".").trim();
          msg += " (" + context.getString(ResourceIds2.StringIds.tap_open_browser) + ")";
        }
        return msg;
      case 110:
        return context.getString(ResourceIds2.StringIds.invalid_login_credentials);
      case 118:
        return context.getString(ResourceIds2.StringIds.not_enough_space);
      case 128:
        return context.getString(ResourceIds2.StringIds.wifi_not_connected);
      case 129:
        return context.getString(ResourceIds2.StringIds.no_network_connection);
      case 119:
        return context.getString(ResourceIds2.StringIds.write_permission_denied);
      case 120:
        return context.getString(ResourceIds2.StringIds.err_location_not_found);
      case 123:
        return context.getString(ResourceIds2.StringIds.location_mounted_ro);
      case 132:
        // For example, a capacity of 4294900000 or more gives the phone-storage message, while
        // 4294000000 gives the generic file-creation error.
        if (capacity >= 4294900000L) {
          String phone_storage_label =
              context.getString(ResourceIds2.StringIds.phone_storage);
          // The label is wrapped in HTML bold tags, so the returned string contains markup.
          return context.getString(ResourceIds2.StringIds.err_use_phone_storage,
              "<b>" + phone_storage_label + "</b>");
        } else {
          return context.getString(ResourceIds2.StringIds.error_creating_file);
        }
      case 124:
        return context.getString(ResourceIds2.StringIds.err_connect_proxy);
      case 125:
        return context.getString(ResourceIds2.StringIds.proxy_requires_auth);
      case 126:
        return context.getString(ResourceIds2.StringIds.invalid_login_credentials_proxy);
      default:
        // Used when AppUtils.isEmpty reports the stored message empty, as with the Throwable-only
        // constructors.
        return (AppUtils.isEmpty(errorMessage) ? super.getMessage() : errorMessage);
    }
  }
}
