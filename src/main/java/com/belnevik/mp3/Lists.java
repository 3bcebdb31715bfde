package com.belnevik.mp3;

public class Lists {
    /**
     * Base address used for both the token page and the search_db.php query.
     */
    static String url = "https://mp3skull.cr";
    static String DIR="FREEMP3"; //directory where mp3 files will be saved to on SDcard
}
