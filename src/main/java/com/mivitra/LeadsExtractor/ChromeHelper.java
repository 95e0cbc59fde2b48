package com.mivitra.LeadsExtractor;

/*
 * Scripts and jsoup selectors WebScraper uses on a local-results page. The page they expect:
 *   HeaderClick(n)      clicks the n-th (0-based) element with class "lead-result"; clicking a result
 *                       shows that business in the single element with id "lead-detail" on the same page
 *   NextClicker         clicks the element with class "lead-next" (the next-page link)
 *   OuterScript         navigates to "source://" + the URL-encoded outerHTML of the page
 *   GoogleWebScript1    phone:   #lead-detail .lead-phone     (text is the number, e.g. "012-345 678")
 *   GoogleWebScript2    name:    #lead-detail .lead-name
 *   GoogleWebScript2a   name when .lead-name is missing: #lead-detail h2
 *   GoogleWebScript3    address: #lead-detail .lead-address
 *   GoogleWebScript4    rating:  #lead-detail .lead-rating
 *   GoogleWebScript5    reviews: #lead-detail .lead-reviews
 *   GoogleWebScript6    links:   #lead-detail a.lead-link     (web site and other links)
 *   GoogleWebScript7    extra:   #lead-detail .lead-extra     (opening hours or other details)
 *   GoogleWebScript8    the attribute name "href"
 * Example detail panel:
 *   <div id="lead-detail"><h2 class="lead-name">Shop</h2><span class="lead-phone">012 345</span>
 *   <span class="lead-address">1 Main St</span><span class="lead-rating">4.5</span>
 *   <span class="lead-reviews">12</span><a class="lead-link" href="http://shop.example">Web</a>
 *   <span class="lead-extra">Open 9-5</span></div>
 */
public class ChromeHelper {

    /** A javascript: URL that clicks the result at the given index, if there is one. */
    public static String HeaderClick(int index) {
        return "javascript:(function(){var r=document.querySelectorAll('.lead-result');"
                + "if(r.length>" + index + "){r[" + index + "].click();}})()";
    }

    public static final String NextClicker =
            "javascript:(function(){var a=document.querySelector('.lead-next');if(a){a.click();}})()";

    public static final String OuterScript =
            "javascript:(function(){window.location.href='source://'"
                    + "+encodeURIComponent(document.documentElement.outerHTML);})()";

    public static final String GoogleWebScript1 = "#lead-detail .lead-phone";
    public static final String GoogleWebScript2 = "#lead-detail .lead-name";
    public static final String GoogleWebScript2a = "#lead-detail h2";
    public static final String GoogleWebScript3 = "#lead-detail .lead-address";
    public static final String GoogleWebScript4 = "#lead-detail .lead-rating";
    public static final String GoogleWebScript5 = "#lead-detail .lead-reviews";
    public static final String GoogleWebScript6 = "#lead-detail a.lead-link";
    public static final String GoogleWebScript7 = "#lead-detail .lead-extra";
    public static final String GoogleWebScript8 = "href";
}
