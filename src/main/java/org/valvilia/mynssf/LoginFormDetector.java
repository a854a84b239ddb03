/*
 * Does two separate jobs on a WebView's current page. findLoginForm builds CSS selectors from
 * three fixed tables and runs a script that finds the first selector matching an element, yielding
 * that selector only if the element is visible and contains a text input, and its callback
 * discards the result. checkCurrentPage maps the page's URL path to a page type through prefix
 * rules and logs it as an AnalyticsSdk event. A page is logged once for the same path plus title
 * seen twice in a row.
 */
package org.valvilia.mynssf;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.talmetec.AnalyticsSdk;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LoginFormDetector {
    /**
     * These are tried first and in this order, ahead of every generated selector.
     */
    private String[] formSelectors = new String[]{
            "form#login",
            "form.login",
            "div.login > form",
            "form[action*='SignIn']",
            "form[action*='sign_in']",
            "form[action*='/CustomLoginPage']",
            "form[action='login.aspx']",
            "form[action='myaccount.aspx']",
            "form[action*='/LogIn']",
            "form[action*='/Login']"
    };

    /**
     * Each name is used both as a substring of a form's name attribute and as an id or class after
     * every container prefix.
     */
    private String[] loginFormIds = new String[]{
            "login_form",
            "login-form",
            "salesforceIdentityLoginForm2",
            "dwfrm_login",
            "customer_login",
            "customer-signin",
            "form-signin",
            "form-sign-in",
            "form-login",
            "form_login",
            "login-wrapper",
            "emailLogin",
            "authentication",
            "login-panel",
            "mz-login-form",
            "signInForm",
            "signinForm",
            "sign_in_form",
            "loginForm",
            "LoginForm",
            "loginform",
            "logonform",
            "logonForm",
            "LogonForm",
            "js-login-form",
            "pg-login-form",
            "login_returning_form",
            "auth-form-login",
            "login-box",
            "login-container",
            "cc_login_form"
    };

    /**
     * Each prefix ends in # or ., so appending a name gives an id or class selector, such as
     * div#loginForm.
     */
    private String[] formContainerPrefixes = new String[]{
            "form#",
            "form.",
            "div#",
            "div.",
            "section#",
            "section."
    };

    // Builds the CSS selectors that may match a login form
    private ArrayList<String> buildSelectorList() {
        // This gives 10 fixed, 31 name-based and 6 times 31 container selectors, 227 in all, and
        // the script stops at the first that matches.
        ArrayList<String> selectors = new ArrayList<String>();
        // Add the fixed selectors first
        for (String formSelector : formSelectors) {
            selectors.add(formSelector);
        }
        // Look for form[name]s
        for (String formId : loginFormIds) {
            // For example, form[name*='login_form'] matches any form whose name contains
            // login_form.
            selectors.add("form[name*='" + formId + "']");
        }
        // Look for containers whose id or class is a known login name
        for (String formContainer : formContainerPrefixes) {
            for (String formId : loginFormIds) {
                selectors.add(formContainer + formId);
            }
        }
        return selectors;
    }

    /**
     * Null until the first page, so the first call never returns early.
     */
    private String lastPageKey;
    
    private void onPageChanged(String urlPath, String pageTitle) {
        // Path and title are simply joined; the key is only compared with the previous one.
        String key = urlPath + pageTitle;
        if (key.equals(lastPageKey)) {
            return; //We've already seen this page.
        }
        lastPageKey = key;
        String page_type = null;
        // The root path ("" or "/"), or one containing "/Default Start", counts as Home.
        if (urlPath.length() <= 1 || urlPath.contains("/Default Start")) {
            page_type = "Home";
        }
        
        // Rebuilt on every call; it is read only here.
        Map<String, String> pageTypeMappings = this.buildPageTypeMap();
        
        // Because every key ends in "/", at most one key can match a path: "/products/9" does not
        // start with "/product/".
        for (Map.Entry<String, String> entry : pageTypeMappings.entrySet()) {
             // A matching prefix overrides Home; URL paths start with "/".
             if (urlPath.startsWith("/" + entry.getKey())) {
                 page_type = entry.getValue();
             }
        }

        if (page_type != null) {
            // For example, path "/products/42" logs an event named Product View with the value
            // PRODUCT VIEW, and a path matching no rule that is not Home logs nothing.
            AnalyticsSdk.logEvent(page_type, page_type.toUpperCase());
        }

    }
    
    private Map<String, String> buildPageTypeMap() {
        // Keys are case-sensitive path prefixes, after the path's leading "/".
        Map<String, String> map = new HashMap<String, String>();
        map.put("product/", "Product View");
        map.put("products/", "Product View");
        map.put("category/", "Category View");
        map.put("categories/", "Category View");
        map.put("movie/", "Movie View");
        map.put("movies/", "Movie View");
        map.put("recipe/", "Recipe View");
        map.put("recipes/", "Recipe View");
        map.put("book/", "Book View");
        map.put("books/", "Book View");
        map.put("Series/", "Series View");
        map.put("Search/", "Search");
        return map;
    }


    public void findLoginForm(WebView webView) {
        // Joining with "," between quoted entries turns the selector list into a JavaScript array
        // literal.
        String script =
                "var selectors = [\"" + String.join("\",\"", this.buildSelectorList()) + "\"];" +
                        "var found_el;" +
                        "var last_s;" +
                        "selectors.forEach(function(s) {" +
                        "  if (!found_el) {" +
                        "    last_s = s;" +
                        "    found_el = document.querySelector(s);" +
                        "  }" +
                        "});" +
                        "if (!!found_el &&" +
                        "    !!( found_el.offsetWidth || found_el.offsetHeight || found_el.getClientRects().length ) &&" +
                        "    !!found_el.querySelector(\"input[type='text']\")" +
                        ") {" +
                        "  last_s;" +
                        "}";
        // The script's last evaluated value is last_s when a visible form with a text input was
        // found, otherwise the callback gets the string null.
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            public void ignoreResult(String value) {
            }

            @Override
            public void onReceiveValue(String value) {
                ignoreResult(value);
            }
        });
    }

    public void checkCurrentPage(WebView webView) throws MalformedURLException {
        URL currentUrl = new URL(webView.getUrl());
        String title = webView.getTitle();
        this.onPageChanged(currentUrl.getPath(), title);
    }
}
