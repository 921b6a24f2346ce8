/*
 * Order matters: integers in push bundles map to these by ordinal.
 */
package com.tormerio.session;

enum HSPushActionType {
    ActionOK,
    ActionCancel,
    ActionURL,
    ActionRate,
    ActionNotRate,
    ActionDownload,
    ActionMailTo,
    ActionOpen,
}
