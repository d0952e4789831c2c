package com.jalrebex.geotab.dto
