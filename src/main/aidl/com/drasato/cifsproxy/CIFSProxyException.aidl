package com.drasato.cifsproxy;

parcelable CIFSProxyException;
