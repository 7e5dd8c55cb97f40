/*
 * Static checks on user input: rejecting quote characters, validating mobile numbers and mapping
 * gender codes to a label or drawable. Both gender methods treat blank input, "男", "0" and "M" as
 * male and any other value as female.
 */
package com.ixdalio.rx.utils;

import com.ixdalio.qx.R;

import java.util.regex.PatternSyntaxException;

/**
 * 工具类
 */
public class Tool {

    /**
     * Returns true if the text contains an ASCII apostrophe or any curly single or double quote;
     * str must not be null.
     */
    public static boolean isStringIllegal(String str) throws PatternSyntaxException {
        if (str.contains("'") || str.contains("‘") || str.contains("“")
                || str.contains("’") || str.contains("”")) {
            return true;
        }
        return false;
    }

    /**
     * 手机号验证
     * 
     * @param mobiles
     * @return 验证通过返回true
     */
    public static boolean isMobileNumber(String mobiles) {
        // Accepts exactly 11 digits that start with 1 and have an allowed second and third digit,
        // e.g. "13812345678" matches via 1, then 3 and 8 from [38][0-9], then the eight digits
        // 12345678.
        String telRegex = "^1(([38][0-9])|(4[14-9])|(5[0-35-9])|66|(7[0-8])|(9[026-9]))\\d{8}$";
        return mobiles.matches(telRegex);
    }

    public static boolean isTwoStringEqual(String str1, String str2) {
        return str1.equals(str2);
    }

    /**
     * 检查String为空||""时给默认值
     */
    public static String getStringButNum(String inputParam) {
        if (StringUtils.isBlank(inputParam)) {
            inputParam = "";
        } else {
            // Non-blank input comes back unchanged, since appending "" does not alter it.
            inputParam += "";
        }
        return inputParam;
    }

    public static String getUserGender(String gender) {
        String genderDesc = "男";
        if(!StringUtils.isBlank(gender)
                && !isTwoStringEqual("男", gender)
                && !isTwoStringEqual("0", gender)
                && !isTwoStringEqual("M", gender)) {
            genderDesc = "女";
        }
        return genderDesc;
    }

    public static int getUserGenderRes(String gender) {
        int genderRes = R.drawable.ic_gender_male;
        if(!StringUtils.isBlank(gender)
                && !isTwoStringEqual("", gender)
                && !isTwoStringEqual("男", gender)
                && !isTwoStringEqual("0", gender)
                && !isTwoStringEqual("M", gender)) {
            genderRes = R.drawable.ic_gender_female;
        }
        return genderRes;
    }

}
