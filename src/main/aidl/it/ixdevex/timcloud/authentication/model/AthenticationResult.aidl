package it.ixdevex.timcloud.authentication.model;

parcelable AthenticationResult;
