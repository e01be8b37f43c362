package com.syrira.syriraSDK.loyalty.model.loyalty;

public class Assets {
}
