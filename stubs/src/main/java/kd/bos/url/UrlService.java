// Stand-in for the Cosmic platform's kd.bos.url.UrlService: the address the platform is served at (a local one here).
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("kd.bos.domainContextUrl", "http://127.0.0.1:8080/ierp");
    }
}
