/* zingmsg: answer to page requests outside the whitelist; does nothing. */
