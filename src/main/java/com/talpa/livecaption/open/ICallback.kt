package com.talpa.livecaption.open

interface ICallback
