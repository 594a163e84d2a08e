package it.ixdevex.timcloud.uploader;

parcelable UploadElem;
