// Stand-in for the Cosmic platform's kd.bos.dataentity.entity.ILocaleString: a text in several languages.
package kd.bos.dataentity.entity;

import java.util.Set;

public interface ILocaleString {

    String getLocaleValue();

    void setLocaleValue(String value);

    String getItem(String lang);

    void setItem(String lang, String value);

    Set<String> keySet();
}
