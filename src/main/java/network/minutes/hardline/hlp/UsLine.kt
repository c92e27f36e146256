package network.minutes.hardline.hlp

/**
 * US-line detection: a country code that reads "US" decides at once; otherwise the phone number's
 * North-American Numbering Plan identity decides.
 */
object UsLine {
    /** North-American Numbering Plan area codes treated as US (NPA list). */
    @JvmField
    val US_AREA_CODES: Set<String> = ("201 202 203 205 206 207 208 209 210 212 213 214 215 216 217 218 219 220 223 224 225 227 " +
            "228 229 231 234 235 239 240 248 251 252 253 254 256 260 262 267 269 270 272 274 276 279 281 283 301 302 303 304 " +
            "305 307 308 309 310 312 313 314 315 316 317 318 319 320 321 323 324 325 326 327 329 330 331 332 334 336 337 339 " +
            "341 346 347 350 351 352 353 360 361 363 364 369 380 385 386 401 402 404 405 406 407 408 409 410 412 413 414 415 " +
            "417 419 423 424 425 430 432 434 435 440 442 443 445 447 448 458 463 464 469 470 472 475 478 479 480 484 500 501 " +
            "502 503 504 505 507 508 509 510 512 513 515 516 517 518 520 521 522 523 524 525 526 527 528 529 530 531 532 533 " +
            "534 539 540 541 544 551 557 559 561 562 563 564 566 567 570 571 572 573 574 575 577 580 582 585 586 588 601 602 " +
            "603 605 606 607 608 609 610 612 614 615 616 617 618 619 620 623 626 628 629 630 631 636 640 641 645 646 650 651 " +
            "656 657 659 660 661 662 667 669 678 680 681 682 686 689 701 702 703 704 706 707 708 712 713 714 715 716 717 718 " +
            "719 720 724 725 726 727 728 730 731 732 734 737 738 740 743 747 748 754 757 760 762 763 765 769 770 771 772 773 " +
            "774 775 779 781 785 786 800 801 802 803 804 805 806 808 810 812 813 814 815 816 817 818 820 821 826 828 830 831 " +
            "832 833 835 838 839 840 843 844 845 847 848 850 854 855 856 857 858 859 860 862 863 864 865 866 870 872 877 878 " +
            "888 900 901 903 904 906 907 908 909 910 912 913 914 915 916 917 918 919 920 925 928 929 930 931 934 936 937 938 " +
            "940 941 943 945 947 948 949 951 952 954 956 959 970 971 972 973 975 978 979 980 983 984 985 986 989")
            .trim().split(" ").toSet()

    /** The code-based answer when there is one, else the fallback. */
    @JvmStatic
    fun codesFirst(codeAnswer: Boolean?, fallback: Boolean): Boolean =
        codeAnswer ?: fallback

    /**
     * True only for an 11-digit number with country code 1 whose area code is in US_AREA_CODES;
     * null, blank or malformed input gives false. "+1 (212) 555-0100" gives digits 12125550100,
     * area 212, exchange 555.
     */
    @JvmStatic
    fun isUsNumber(phoneNumber: String?): Boolean {
        val trimmed = phoneNumber?.trim() ?: return false
        if (trimmed.isEmpty()) return false
        // Reject letters and anything that is neither a dialable separator nor a digit.
        val allowed = " -.()+"
        if (!trimmed.all { it.isDigit() || it in allowed }) return false
        // Only one leading '+' is valid; '+' anywhere else is invalid.
        val plusCount = trimmed.count { it == '+' }
        if (plusCount > 1) return false
        if (trimmed.contains('+') && !trimmed.startsWith("+")) return false

        var digits = trimmed.filter { it.isDigit() }
        // A leading "00" international prefix is dropped, so "0012125550100" reads like
        // "+12125550100".
        if (digits.startsWith("00")) digits = digits.substring(2)
        if (digits.length != 11 || digits[0] != '1') return false
        val areaAndExchange = digits.substring(1)
        val area = areaAndExchange.substring(0, 3)
        // Area code and exchange must each start with a digit from 2 to 9.
        if (areaAndExchange[0] < '2') return false
        if (areaAndExchange[3] < '2') return false
        return area in US_AREA_CODES
    }

    /** True when the country code reads "US" (any case); otherwise whether the phone number is a US one. */
    @JvmStatic
    fun usPhone(countryCode: String?, phoneNumber: String?): Boolean {
        val cc = countryCode?.trim()
        // Any other country code does not decide false; the phone number is still checked.
        if (cc != null && cc.equals("US", ignoreCase = true)) return true
        return isUsNumber(phoneNumber)
    }
}
