/*
 * Maps a numeric status to the phrase for its status line. Codes outside the list, such as 401,
 * give "Unknown" rather than failing.
 */
package unnamed;

/**
 * Reason phrases of the status codes the server answers with.
 */
public final class HttpStatus {
    private HttpStatus() {
    }

    public static String getReasonPhrase(int code) {
        switch (code) {
            case 101: return "Switching Protocols";
            case 200: return "OK";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            // 454 is the RTSP status for an unknown session.
            case 454: return "Session Not Found";
            case 500: return "Internal Server Error";
            case 503: return "Service Unavailable";
            default: return "Unknown";
        }
    }
}
