/*
 * Caps an editable text field by a weighted length, where printable ASCII counts one unit and any
 * other char counts two. onTextChanged records where the latest edit's inserted text ends.
 * afterTextChanged then deletes characters just before that point, one at a time, until the
 * weighted length fits the limit.
 */
package app.util;

import android.text.Editable;
import android.text.TextWatcher;

public class ByteLengthLimitWatcher implements TextWatcher {
    private int changeEnd = 0;
    private int maxLength = 0;

    public ByteLengthLimitWatcher(int max) {
        setMaxLength(max);
    }

    // 计算字符串的字节长度
    protected int byteLength(CharSequence str) {
        int strLen = str.length();
        int byteLen = 0;
        for (int i = 0; i < strLen; i++) {
            char j = str.charAt(i);
            // For example, "ab中" weighs 1 + 1 + 2 = 4.
            if (j >= 0x20 && j <= 0x7e) {
                byteLen++;
            } else {
                byteLen += 2;
            }
        }
        return byteLen;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        changeEnd = start + count;
    }

    @Override
    public void afterTextChanged(Editable s) {
        while (byteLength(s) > maxLength) {
            s.delete(changeEnd - 1, changeEnd--);
        }
    }

    public final void setMaxLength(int max) {
        if(max >= 0) {
            this.maxLength = max;
        } else
            this.maxLength = 0;
    }
}
