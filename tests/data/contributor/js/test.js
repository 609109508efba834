var testFeature = "contributed gadget script";
