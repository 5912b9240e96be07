/*
 * Keeps out unwanted characters by restoring the previous text whenever an insertion fails a
 * check. Before each change the watcher saves the current text; on change it takes just the
 * inserted slice. A slice of 3 or more chars is rejected when VerifyString.isAllEmoji says it is
 * all emoji. A slice of 1 or 2 chars must fully match a regex of ASCII letters, digits, CJK
 * ideographs, punctuation and curly quotes. Deletions insert nothing and are never checked.
 */
package com.torvilio.custom.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Toast;

import com.torvilio.util.VerifyString;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoEmojiInputEditText extends EditText {

    private int cursorPos;//保存光标的位置  
    private String textBeforeChange;//用于保存改动之前的EditText内的字符串  
    /**
     * setText(textBeforeChange) fires the watcher again synchronously. While this flag is true, the nested
     * callbacks skip the checks, and the nested onTextChanged clears it.
     */
    private boolean resetText;//防止陷入死循环  
    private Context context;  
    String regEx = "^[A-Za-z\\d\\u4E00-\\u9FA5\\p{P}‘’“”]+$"; 
    Pattern p = Pattern.compile(regEx);
      
    public NoEmojiInputEditText(Context context, AttributeSet attrs, int defStyle) {  
        super(context, attrs, defStyle);  
        this.context = context;  
        filterEmoji();  
    }  
  
    public NoEmojiInputEditText(Context context, AttributeSet attrs) {  
        super(context, attrs);  
        this.context = context;  
        filterEmoji();  
    }  
  
    public NoEmojiInputEditText(Context context) {  
        super(context);  
        this.context = context;  
        filterEmoji();  
    }  
  
    /**
     * 过滤表情符
     * 
     */
    public void filterEmoji() {  
        // Every constructor calls this, so each instance gets exactly one watcher.
        this.addTextChangedListener(new TextWatcher() {  
            @Override  
            public void beforeTextChanged(CharSequence s, int start, int count,  
                    int after) {  
                if (!resetText) {  
                	//获取光标所在位置
                    cursorPos = getSelectionEnd();  
                    textBeforeChange = s.toString();//这里用s.toString()而不直接用s是因为如果用s，  
                    //那么，tmp和s在内存里指向的是同一个地址，s改变了，tmp也就改变了，那么表情过滤就失败了  
                }  
            }  
  
            @Override  
            public void onTextChanged(CharSequence s, int start, int before, int count) {  
                if (!resetText) {  
                    //截取新输入的字符串  
                    CharSequence input = s.subSequence(start, start+count);
                    // Longer slices, such as pasted text, skip the regex and are rejected only
                    // when all of it is emoji. So pasting "ab😀" passes, while typing a single
                    // emoji does not.
                    if (count>=3){//输入3个及以上字符时检查是否全是表情
	                    if(VerifyString.isAllEmoji(input.toString()))  
	                    {  
	                        //是表情符号就将文本还原为改变前的字符串  
	                        resetText = true;  
	                        setText(textBeforeChange);  
	                        NoEmojiInputEditText.this.invalidate();  
	                        Toast.makeText(context, "不支持表情输入", Toast.LENGTH_SHORT).show();  
	                    }
                    }else if (count>0){
                    	// An emoji outside the Basic Multilingual Plane arrives as a surrogate
                    	// pair, count 2, so it comes here and fails the regex; typing "a" gives
                    	// count 1 and matches.
                    	Matcher matcher=p.matcher(input.toString());

                    	if (!matcher.matches()){
                    		resetText = true;  
	                        setText(textBeforeChange);  
	                        NoEmojiInputEditText.this.invalidate();  
	                        Toast.makeText(context, "不支持表情输入", Toast.LENGTH_SHORT).show(); 
                    	}
                    }
                }else{
                    resetText = false;  
                }  
              
            }  
              
            @Override  
            public void afterTextChanged(Editable s) {  
            }  
        });  
    }
}
